/*
 * Represents a single point with a position and a collision rectangle. Each setter moves the
 * rectangle to match the position. collidesWith treats the point as a 1 by 1 square and tests it
 * against an entity's box centred on that entity's position. inRange compares the straight-line
 * distance to a given point with a radius.
 */
package entities;

import org.newdawn.slick.Image;
import org.newdawn.slick.geom.Rectangle;
import org.newdawn.slick.particles.ConfigurableEmitter;

class SimpleParticle
{
    public float[] pos = new float[2];
    public double rotation;
    public Rectangle box = new Rectangle(0, 0, 0, 0);
    private float colOffsetX = 0, colOffsetY = 0;
    public ConfigurableEmitter mainEmitter;
    public Image sprite = null;
    public SimpleParticle() {

    }
    public float[] getPos() {
        return pos;
    }
    public void setPos(float[] newPos) {
        // The given array itself is stored, so later changes made through that array move pos but
        // not box.
        pos = newPos;
        box.setLocation(pos[0]+colOffsetX, pos[1]+colOffsetY);
    }
    public void setPos(float x, float y) {
        pos[0] = x;
        pos[1] = y;
        box.setLocation(x + colOffsetX, y + colOffsetY);
    }
    public float getX() { return pos[0]; }
    public void setX(float newX) {
        pos[0] = newX;
        box.setX(pos[0]+colOffsetX);
    }
    public float getY() { return pos[1]; }
    public void setY(float newY) {
        pos[1] = newY;
        box.setY(pos[1]+colOffsetY);
    }
    public Rectangle getBox() {return box;}
    public void setBox(Rectangle newBox) {box = newBox;}
    public ConfigurableEmitter getEmitter() {return mainEmitter;}
    public void setEmitter(ConfigurableEmitter emitter) { mainEmitter = emitter;}
    public boolean collidesWith(Entity other) {
        float left1 = pos[0]+colOffsetX;
        float right1 = left1 + 1;
        float top1 = pos[1]+colOffsetY;
        float bottom1 = top1 + 1;

        float left2 = other.pos[0] - (other.width / 2); // an entity's pos is its middle, where it is drawn
        float right2 = left2 + other.width;
        float top2 = other.pos[1] - (other.height / 2);
        float bottom2 = top2 + other.height;
        // Edges that only touch still count as a hit because all the tests are strict. Example: a
        // point at (10, 10) and an entity 100 wide at (60, 60) give left2 = 10, which is a hit.
        if (bottom1 < top2)
        {
            return false;
        }
        if (top1 > bottom2)
        {
            return false;
        }
        if (right1 < left2)
        {
            return false;
        }
        if (left1 > right2)
        {
            return false;
        }
        return true;
    }
    public boolean inRange(float[] inpos, float inrange) {
        double dx = pos[0] - inpos[0];
        double dy = pos[1] - inpos[1];
        double distance = Math.sqrt(dx * dx + dy * dy);
        // A distance exactly equal to the range counts as in range.
        return (distance <= inrange);
    }
}
