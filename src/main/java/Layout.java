/**
 * The panel area that GraphicsHelper.drawPanel picks for the screen size: its edges and the
 * corner size of the panel drawn there.
 */
public final class Layout {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int corner;
    
    /**
     * corner is used as both arc sizes of fillRoundedFrame; some screen sizes give 0.
     */
    public void setArea(int left, int top, int right, int bottom, int corner) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.corner = corner;
    }
}
