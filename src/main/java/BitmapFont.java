import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private Font font;
    private int color;
    private boolean useBitmap = false;
    private int baseline;
    private boolean shadow;
    private int yOffset;
    private int lineHeight;
    private int charSpacing;
    private GameMidlet sheet;
    private int glyphCount;
    private int[] glyphChars;
    private int[] glyphIndices;
    private short[] glyphSrcX;
    private short[] glyphSrcY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;
    private byte[] glyphOffsetX;
    private byte[] glyphOffsetY;
    private byte[] glyphAdvance;
    private byte[] spaceInfo;
    private byte[] spaceAdvance;
    private String highlightText = GameMidlet.getText(570360319);

    public BitmapFont(long fontCode) {
        // Top 24 bits all set: a system font described by the lower bits
        if ((fontCode & -1099511627776L) == -1099511627776L) {
            int face = (int)(fontCode & 0x60L);
            int style = (int)(fontCode & 0x7L);
            int size = (int)(fontCode & 0x18L);
            this.font = Font.getFont(face, style, size);
            this.color = (int)((fontCode & 0xffffff0000L) >> 16);
            this.yOffset = (int)((fontCode & 0xf000L) >> 12);
            int spacing = (int)((fontCode & 0xf00L) >> 8);
            this.shadow = (fontCode & 0x80L) != 0L;
            this.lineHeight = this.font.getHeight() + spacing + this.yOffset;
            this.baseline = this.font.getBaselinePosition() + this.yOffset;
        } else {

            this.load((int)(fontCode >>> 32), (int)fontCode);
        }
    }

    // Metrics: four unused bytes, baseline, line height, spacing, a byte, the glyph and spacer
    // counts (shorts), the glyph chars (UTF, sorted), per glyph sheet x and y (shorts), width,
    // height, offset x and y, advance and a byte, then the spacer chars (UTF) and per spacer two bytes.
    private void load(int id, int id2) {
        try {
            this.sheet = new GameMidlet(GameMidlet.loadData(id));
            DataInputStream dis = new DataInputStream(GameMidlet.openStream(id2));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            this.baseline = dis.readUnsignedByte();
            this.lineHeight = dis.readUnsignedByte();
            this.charSpacing = dis.readByte();
            dis.readByte();
            int cnt = dis.readUnsignedShort();
            int cnt2 = dis.readUnsignedShort();
            this.glyphCount = cnt + cnt2;
            this.glyphChars = new int[this.glyphCount];
            this.glyphIndices = new int[this.glyphCount];
            this.glyphSrcX = new short[cnt];
            this.glyphSrcY = new short[cnt];
            this.glyphWidth = new byte[cnt];
            this.glyphHeight = new byte[cnt];
            this.glyphOffsetX = new byte[cnt];
            this.glyphOffsetY = new byte[cnt];
            this.glyphAdvance = new byte[cnt];
            this.spaceInfo = new byte[cnt2];
            this.spaceAdvance = new byte[cnt2];
            char[] glyphList = dis.readUTF().toCharArray();

            int l;
            for(l = 0; l < cnt; ++l) {
                this.glyphSrcX[l] = dis.readShort();
                this.glyphSrcY[l] = dis.readShort();
                this.glyphWidth[l] = dis.readByte();
                this.glyphHeight[l] = dis.readByte();
                this.glyphOffsetX[l] = dis.readByte();
                this.glyphOffsetY[l] = dis.readByte();
                this.glyphAdvance[l] = dis.readByte();
                dis.readByte();
            }

            char[] spacerList = dis.readUTF().toCharArray();

            for(l = 0; l < cnt2; ++l) {
                this.spaceInfo[l] = dis.readByte();
                this.spaceAdvance[l] = dis.readByte();
            }

            dis.close();
            l = 0;

            // Merge both sorted character lists; glyphs get positive indices, spacers negative ones
            int nextGlyph = 0;
            int nextSpacer = 0;
            while (l < this.glyphCount) {
                if (nextSpacer != cnt2 && (nextGlyph >= cnt || glyphList[nextGlyph] >= spacerList[nextSpacer])) {
                    this.glyphIndices[l] = -nextSpacer - 1;
                    this.glyphChars[l++] = spacerList[nextSpacer++];
                } else {
                    this.glyphIndices[l] = nextGlyph + 1;
                    this.glyphChars[l++] = glyphList[nextGlyph++];
                }
            }
        } catch (Exception e) {
        }

    }

    private int glyphIndex(char ch) {
        int idx = GameMidlet.binarySearch(this.glyphChars, ch, -1, this.glyphCount - 1);
        return idx >= 0 ? this.glyphIndices[idx] : 0;
    }

    public final int getLineHeight() {
        return this.lineHeight;
    }

    public final int stringWidth(String str) {
        int len = str.length();
        int width;

        if (this.font == null) {
            width = 0;
            if (str != null) {
                for(int i = 0; i < len; ++i) {
                    width += this.charWidth(str.charAt(i));
                }
            }

            return width;
        } else {
            return this.font.substringWidth(str, 0, len);
        }
    }

    public final int charWidth(char c) {
        int width;
        if (this.font != null) {
            width = this.font.charWidth(c);
        } else if (c == 1) {
            width = 0;
        } else if (c == 2) {
            width = 1;
        } else {
            width = 0;
            int g;
            if ((g = this.glyphIndex(c)) > 0) {
                width = this.glyphAdvance[g - 1] + this.charSpacing;
            } else if (g < 0) {
                width = this.spaceAdvance[-1 - g];
            }
        }

        return width;
    }

    private int rangeWidth(char[] str, int ofs, int len) {
        int width = 0;
        len += ofs;

        for(int i = ofs; i < len; ++i) {
            width += this.charWidth(str[i]);
        }

        return width;
    }

    public final int charsWidth(char[] chars) {
        return this.rangeWidth(chars, 0, chars.length);
    }

    public final void drawString(Graphics g, String str, int x, int y) {
        this.drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 20);
    }

    public final void drawBitmapString(Graphics g, String str, int x, int y, int flags) {
        this.useBitmap = true;
        this.drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), flags);
    }

    public final void drawAnchoredString(Graphics g, String str, int x, int y, int flags) {
        this.useBitmap = false;
        this.drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), flags);
    }

    public final void drawChars(Graphics g, char[] chars, int x, int y) {
        this.drawCharsClipped(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 20);
    }

    public final void drawCharsClipped(Graphics g, char[] str, int start, int len, int x, int y, int cx, int cy, int cw, int ch, int flags) {
        GameMidlet.beginDraw(g);

        try {
            int alt;
            y += this.yOffset;
            alt = y - 2;
            if (this.font != null && !this.useBitmap) {
                int len1 = this.rangeWidth(str, start, len);
                if ((flags & 1) > 0) {
                    x -= len1 >> 1;
                } else if ((flags & 8) > 0) {
                    x -= len1;
                }

                if ((flags & 32) > 0) {
                    alt -= this.lineHeight;
                }

                if ((flags & 64) > 0) {
                    alt -= this.baseline;
                } else if ((flags & 2) > 0) {
                    alt -= this.lineHeight >> 1;
                }

                g.setFont(this.font);
                if (this.shadow) {
                    len1 = g.getColor();
                    g.setColor(0);
                    g.drawChars(str, start, len, x + 1, alt + 1, 20);
                    g.setColor(len1);
                } else if (this.color != 16777214) {
                    g.setColor(this.color);
                }

                g.setColor(16777215);
                if (Ghero5.gameType == 2 && GameMidlet.currentStage == GameMidlet.STAGE_MENU) {
                    String s = String.valueOf(str, start, len);
                    if (s.equals(this.highlightText)) {
                        g.setColor(13995062);
                    }
                }

                g.drawChars(str, start, len, x + 1, alt, 20);
                g.drawChars(str, start, len, x, alt + 1, 20);
                g.drawChars(str, start, len, x - 1, alt, 20);
                g.drawChars(str, start, len, x, alt - 1, 20);
                g.setColor(0);
                g.drawChars(str, start, len, x, alt, 20);
            } else {
                this.drawBitmapChars(g, str, start, len, x, alt, cx, cy, cw, ch, flags);
            }

        } catch (Exception e) {
        }

        GameMidlet.endDraw(g);
    }

    private void drawBitmapChars(Graphics g, char[] str, int start, int len, int x, int y, int cx, int cy, int cw, int ch, int flags) {
        int len1 = this.rangeWidth(str, start, len);
        int glyph;
        int co;
        if ((flags & 1) != 0) {
            x -= len1 >> 1;
        } else if ((flags & 8) != 0) {
            x -= len1;
        }

        if ((flags & 32) != 0) {
            y -= this.lineHeight;
        } else if ((flags & 64) != 0) {
            y -= this.baseline;
        } else if ((flags & 2) > 0) {
            y -= this.lineHeight >> 1;
        }

        for(co = start + len; start < co; ++start) {
            if (str[start] != 1) {
                if (str[start] == 2) {
                    ++x;
                } else {
                    if ((glyph = this.glyphIndex(str[start])) > 0) {
                        --glyph;
                        int gw = this.glyphWidth[glyph];
                        int gh = this.glyphHeight[glyph];
                        int ox = this.glyphOffsetX[glyph];
                        int oy = this.glyphOffsetY[glyph];
                        int aw = this.glyphAdvance[glyph];
                        int gx = x + ox;
                        int gy = y + oy;
                        int ncx = Math.max(gx, cx);
                        int ncy = Math.max(gy, cy);
                        int ncw = cw < 0 ? gx + gw : Math.min(gx + gw, cx + cw);
                        int nch = ch < 0 ? gy + gh : Math.min(gy + gh, cy + ch);
                        ncw -= ncx;
                        nch -= ncy;
                        if (ncw > 0 && nch > 0) {
                            g.setClip(ncx, ncy, ncw, nch);
                            this.sheet.draw(g, x + ox - this.glyphSrcX[glyph], y + oy - this.glyphSrcY[glyph]);
                        }

                        x += aw + this.charSpacing;
                    } else if (glyph < 0) {
                        x += this.spaceAdvance[-1 - glyph];
                    }
                }
            }
        }

        this.useBitmap = false;
    }

    public final char[][] wrapText(String phrase, int max) {
        int count = 0;
        int mark = 0;
        int last = 0;
        int whole = 0;
        int length = phrase.length();
        StringBuffer lineStarts = new StringBuffer(200);
        StringBuffer lineLengths = new StringBuffer(200);
        StringBuffer lineWidths = new StringBuffer(200);
        char[] buff = phrase.toCharArray();

        while(count < length) {
            switch(buff[count]) {
                case '\u0003':
                case '\u000b':
                case '\f':
                    if (whole == 0) {
                        ++count;
                        continue;
                    }
                case ' ':
                    last = count;
                    break;
                case '\n':
                    lineStarts.append((char)mark);
                    lineLengths.append((char)(count - mark));
                    lineWidths.append((char)whole);
                    whole = 0;
                    last = mark = ++count;
                    continue;
            }

            int widthBefore = whole;
            whole += this.charWidth(buff[count]);
            if (whole >= max) {
                lineStarts.append((char)mark);
                lineWidths.append((char)widthBefore);
                if (mark == last) {
                    lineLengths.append((char)(count - mark));
                    last = count;
                    whole = this.charWidth(buff[count]);
                } else {
                    lineLengths.append((char)(last - mark));
                    if (buff[last] == ' ') {
                        ++last;
                    }

                    whole = this.rangeWidth(buff, last, count + 1 - last);
                }

                mark = last;
            }

            ++count;
        }

        if (length - mark > 0) {
            lineStarts.append((char)mark);
            lineLengths.append((char)(length - mark));
            lineWidths.append((char)this.rangeWidth(buff, mark, length - mark));
        }

        return new char[][]{buff, lineStarts.toString().toCharArray(), lineLengths.toString().toCharArray(), lineWidths.toString().toCharArray()};
    }
}
