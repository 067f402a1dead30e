package unnamed;

/**
 * One stored notification, as the list widget reads it; entryId is its time in milliseconds.
 */
public class NotificationItem {
	public long entryId;
	public String serviceId;
	public String title;
	public String message;
	public int type;
	public String date;
	public String time;
	public int isNew;

	public NotificationItem(long entryId, String serviceId, String title, String message, int type, String date,
			String time, int isNew) {
		this.entryId = entryId;
		this.serviceId = serviceId;
		this.title = title;
		this.message = message;
		this.type = type;
		this.date = date;
		this.time = time;
		this.isNew = isNew;
	}
}
