package res;

import app.res.R;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class RawIds
{
}
