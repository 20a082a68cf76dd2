/*
 * Mutable state record identified by an id, holding an enable flag, range, scale, offset,
 * electrical readings and dimmer settings, all starting at zero or false.
 */
package unnamed;

public final class ScheduleState
{
	/**
	 * Boxed Boolean; setEnabled autoboxes the primitive it receives.
	 */
	public Boolean enabled = false;
	int id = 0;
	public double rangeMin = 0.0;
	public double rangeMax = 0.0;
	public double scale = 0.0;
	public double offsetValue = 0.0;
	public boolean selected = false;
	public int mode = 0;
	public double activePower = 0.0;
	public double current = 0.0;
	public double voltage = 0.0;
	public double powerFactor = 0.0;
	public boolean dimmerMode = false;
	public int dimmerValue = 0;

	public ScheduleState(int id)
	{
		this.id = id;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
