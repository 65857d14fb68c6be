/*
 * One recorded touch point: position as a fraction of the view size, stroke colour, and flags
 * marking colour-segment and touch starts.
 */
package message.os11.phone8.free.custom.handwriting;

public class PointPaint {
    float x;
    float y;
    public int color;
    boolean flagStep;
    boolean startTouch;

    PointPaint(float x, float y, int color, boolean flagStep, boolean startTouch) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.flagStep = flagStep;
        this.startTouch = startTouch;
    }
}
