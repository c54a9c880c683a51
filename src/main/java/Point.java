/**
 * Plain mutable pair of integer x and y coordinates.
 */
public final class Point {
    int x;
    int y;
}
