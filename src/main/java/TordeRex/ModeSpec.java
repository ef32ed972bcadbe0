/*
 * Holds a Mode with a level, normalized once in the constructor; only RestrictedIn, EvaluativeIn
 * and Vertical keep a level, the other modes stay at -1.
 */
package TordeRex;

	public class ModeSpec
{
private Mode	mode	= Mode.None;
private int		level	= -1;

public ModeSpec(Mode _mode, int _level)
{
	if ((_mode == Mode.RestrictedIn) || (_mode == Mode.EvaluativeIn)
			|| (_mode == Mode.Vertical))
	{
		this.level = _level;

		// Zero or negative levels become 1, e.g. (Vertical, -3) gives level 1.
		if (this.level <= 0)
		{
			this.level = 1;
		}
	}
	// An evaluative mode needs at least two levels
	if ((_mode == Mode.EvaluativeIn) && (this.level < 2))
	{
		// (EvaluativeIn, 1) becomes RestrictedIn with level 1, so isRestricted stays true while
		// isEvaluative is false.
		_mode = Mode.RestrictedIn;
	}
	this.mode = _mode;
}

public boolean isEnabled()
{
	return this.mode != Mode.None;
}

public boolean isRestricted()
{
	return (this.mode == Mode.RestrictedIn)
			|| (this.mode == Mode.EvaluativeIn);
}

public boolean isEvaluative()
{
	return this.mode == Mode.EvaluativeIn;
}

public boolean isVertical()
{
	return this.mode == Mode.Vertical;
}

public int getLevel()
{
	return this.level;
}

public boolean equals(Object obj)
{
	return (obj instanceof ModeSpec) && (((ModeSpec) obj).mode == this.mode)
			&& (((ModeSpec) obj).level == this.level);
}

public enum Mode
{None, RestrictedIn, EvaluativeIn, Ultimate, Vertical;
}
}
