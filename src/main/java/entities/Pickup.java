/*
 * Holds a pickup's kind and amount, which setType records only for recognized kinds.
 */
package entities;

public class Pickup extends Entity
{
	public String type;
	public short value;
	public final static short standardWidth = 30;
	public final static short standardHeight = 30;

	public void setType(String type, short value)
	{
		switch (type)
		{
		case "health":
			this.type = type;
			this.value = value;
			break;
		case "energy":
			this.type = type;
			this.value = value;
			break;
		case "credit":
			this.type = type;
			this.value = value;
			break;
		// Unknown types leave type and value unchanged, yet the size below is still applied.
		default:
			break;
		}
			this.setWidth(standardWidth);
			this.setHeight(standardHeight);
	}
}
