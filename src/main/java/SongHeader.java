/*
 * Holds one record read from a stream: an id, typed fields and a 3x3 grid of best scores, each
 * paired with a move byte. read fills the header fields. reset must run before updateCell because
 * it allocates the grids, while totalBest returns 0 until then.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SongHeader {
   public int id;
   public boolean enabledFlag;
   public int level;
   public boolean hasTitle;
   public String[] stringFields = new String[7];
   public int[][] scoreGrid;
   public byte[][] moveGrid;
   public boolean active = true;
   public int moveCount;
   private static String emptyMarker = "n";

   public final boolean read(DataInputStream stream) throws IOException {
      if(stream == null) {
         return false;
      } else {
         this.id = stream.readInt();
         // A field count byte, and then, for each field, a type byte; each of these is followed by
         // an ignored byte.
         byte fieldCount = stream.readByte();
         stream.readByte();

         for(int i = 0; i < fieldCount; ++i) {
            byte fieldType = stream.readByte();
            stream.readByte();
            // Types above 6 are read and discarded to keep the stream aligned; a type 3 value
            // equal to "n" is stored as null, so it does not set hasTitle.
            if(fieldType > 6) {
               stream.readUTF();
            } else if(fieldType == 4) {
               this.enabledFlag = stream.readShort() == 1;
            } else if(fieldType == 5) {
               this.level = stream.readShort();
            } else if(fieldType == 3) {
               this.stringFields[fieldType] = stream.readUTF();
               if(this.stringFields[3].equals(emptyMarker)) {
                  this.stringFields[fieldType] = null;
               }
            } else {
               this.stringFields[fieldType] = stream.readUTF();
            }
         }

         if(this.stringFields[3] != null) {
            this.hasTitle = true;
         }

         return true;
      }
   }

   public final void reset() {
      this.scoreGrid = new int[3][3];
      this.moveGrid = new byte[3][3];

      for(int row = 0; row < 3; ++row) {
         for(int column = 0; column < 3; ++column) {
            this.scoreGrid[row][column] = 0;
            this.moveGrid[row][column] = 0;
         }
      }

      // active starts as the opposite of enabledFlag from the last read.
      this.active = !this.enabledFlag;
      this.moveCount = 0;
   }

   public final int totalBest() {
      // Sum over the three columns of the best of the three rows: columns holding 5, 9, 2, then 1,
      // 1, 1, then 0, 4, 3 give 9 + 1 + 4 = 14.
      return this.scoreGrid == null?0:Math.max(Math.max(this.scoreGrid[0][0], this.scoreGrid[1][0]), this.scoreGrid[2][0]) + Math.max(Math.max(this.scoreGrid[0][1], this.scoreGrid[1][1]), this.scoreGrid[2][1]) + Math.max(Math.max(this.scoreGrid[0][2], this.scoreGrid[1][2]), this.scoreGrid[2][2]);
   }

   public final boolean updateCell(byte row, byte column, int score, byte move) {
      // moveCount counts every positive score, whether or not it beats the stored best; only a
      // strictly higher score replaces the cell and its move, so ties keep the earlier move.
      if(score > 0) {
         ++this.moveCount;
      }

      if(score > this.scoreGrid[row][column]) {
         this.scoreGrid[row][column] = score;
         this.moveGrid[row][column] = move;
         return true;
      } else {
         return false;
      }
   }
}
