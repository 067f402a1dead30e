package unnamed;

/**
 * One stored notification, with the parts that the list widget shows; entryId is its time in
 * milliseconds.
 */
public class NotificationItem {
	public long entryId;
	public String serviceId;
	public String title;
	public int type;

	/**
	 * Only entryId, serviceId, title and type are kept. The message, date, time and isNew
	 * arguments are not stored.
	 */
	public NotificationItem(long entryId, String serviceId, String title, String message, int type, String date,
			String time, int isNew) {
		this.entryId = entryId;
		this.serviceId = serviceId;
		this.title = title;
		this.type = type;
	}
}
