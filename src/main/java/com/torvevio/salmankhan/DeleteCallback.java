package com.torvevio.salmankhan;

/**
 * Finishes AudioCacheService.deleteCachedFile once FileDeleteTask is done: a deleted file leaves
 * its entry not available and READY and is broadcast as DELETED; a file that stayed is broadcast
 * as ERROR.
 */
public class DeleteCallback
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;
	
	public DeleteCallback(final AudioCacheService service, final String fromUri, final String filePath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}
	
	/**
	 * Runs on the main thread. Availability is cleared before the status changes, so a listener
	 * that is told READY already sees the file as not cached.
	 */
	final void onDeleted(boolean deleted)
	{
		if(deleted)
		{
			service.setAvailable(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, filePath);
		}
		else
		{
			service.broadcastErrorMessage(fromUri, "Could not delete " + filePath);
		}
	}
}
