package net.renvatec;

import net.dalsalio.ResultListener;

/**
 * Marker type that adds nothing to ResultListener.
 */
public interface Handler extends ResultListener
{
}
