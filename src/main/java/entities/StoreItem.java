/*
 * Holds one store entry's price, requirement, text and purchase state, with an optional image
 * loaded through Nifty on request and a name-based label for display.
 */
package entities;

import de.lessvoid.nifty.Nifty;
import de.lessvoid.nifty.render.NiftyImage;

public final class StoreItem
{
    private Nifty nifty;
    public int id, cost, required;
    public String name, type, value, description;
    public NiftyImage image;
    public boolean purchased, reusable;
    /**
     * Purchased always starts false, and image stays null until setImage succeeds.
     */
    public StoreItem(Nifty inNifty, int inID, int inCost, int inRequired, String inName, String inType, boolean inReusable, String inValue, String inDescription)
    {
        this.nifty = inNifty;
        this.id = inID;
        this.value = inValue;
        this.cost = inCost;
        this.required = inRequired;
        this.name = inName;
        this.type = inType;
        this.reusable = inReusable;
        this.description = inDescription;
        this.purchased = false;
    }
    public void setImage(String image) {
        // Any exception is only printed, so image keeps its previous value and may still be null.
        try {
            this.image = this.nifty.createImage(image, false);
        } catch (Exception e) {
            System.err.println("Can't load image for store item!");
        }
    }

    /**
     * Returns the name after one space, so "Sword" gives " Sword" and a null name gives " null".
     */
    @Override
    public String toString()
    {
        return " " + this.name;
    }
}
