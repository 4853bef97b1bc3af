/*
 * Holds three values fixed by the constructor and never changed; callers read only the two
 * decision flags, while the installed resource list shows up only in toString.
 */
package com.ixlator.android.media.acnlp;

/**
 * What a finished resource download means for the engine: the installed file list after it,
 * whether the engine must restart, and whether it was the first download (which also needs the
 * private address book sent again).
 */
public class EngineDownloadResult
{
	private final String installedResources;
	private final boolean restartEngine;
	private final boolean firstTimeDownload;

	public EngineDownloadResult(String installedResources, boolean restartEngine, boolean firstTimeDownload)
	{
		this.installedResources = installedResources;
		this.restartEngine = restartEngine;
		this.firstTimeDownload = firstTimeDownload;
	}

	public boolean shouldRestartEngine()
	{
		return restartEngine;
	}

	/**
	 * The forced address book update follows firstTimeDownload directly, so later downloads never
	 * force it, even when they restart the engine.
	 */
	public boolean shouldForcePABUpdate()
	{
		return firstTimeDownload;
	}

	@Override
	public String toString()
	{
		return "EngineDownloadResult [installedResources=" + installedResources + ", restartEngine=" + restartEngine
				+ ", firstTimeDownload=" + firstTimeDownload + "]";
	}
}
