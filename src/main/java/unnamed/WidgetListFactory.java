package unnamed;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selbetra.serverpushnotificationslite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.NotificationDatabases.DatabaseHelper;

@SuppressLint("SimpleDateFormat")
public class WidgetListFactory  implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Each factory instance keeps its own value. getCount returns the size from this instance's
	 * most recent load.
	 */
	private int notificationCount = 0; 
    private List<NotificationItem> items = new ArrayList<NotificationItem>();
    int imageCount;
    private Integer[] imageResIds;
    private String[] imageNames;
    DatabaseHelper dbHelper;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private Calendar cal;
    private Calendar ref_date;
    //
    
    private Context context;
    private int appWidgetId;

    public WidgetListFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    
    private void loadItems(){ //Load New Notifications
    	try{
	    	dbHelper = new DatabaseHelper(context);
	    	SQLiteDatabase db = dbHelper.getReadableDatabase();
	    	if(db != null){
		    	// Only unread rows (new=1) are read, newest entryid first, capped at 100.
		    	Cursor cursor = db.query("AndroAdmin_Notifications", new String[] { "entryid", "serviceid", "title", "message", "type", "date_text", "time_text" },"new=1", null, null, null, "entryid DESC", "100");
		
		    	if(cursor!=null ){
		    	    // On an empty result the loop runs zero times and the count becomes 0.
		    	    cursor.moveToFirst();
		    	    items.clear();
		    	    while (!cursor.isAfterLast()) {
		    	    	items.add(new NotificationItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6), 1));
		    	        cursor.moveToNext();
		    	    }
		    	    notificationCount = items.size();
		    	    cursor.close();
		    	}
	    	}
	    	// Any exception here is swallowed. items and notificationCount then keep their
	    	// previous values.
	    	db.close();
	    	dbHelper.close();
    	}catch(Exception e){
    	}
    }

    @Override
    public int getCount() {
        return notificationCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }
    
    @Override
    public RemoteViews getViewAt(int position) {
        // position will always range from 0 to getCount() - 1.

    	int iconid=1;
    	try{
	    	DatabaseHelper dbHelper = new DatabaseHelper(context);
	    	SQLiteDatabase db = dbHelper.getReadableDatabase();
	    	
	    	// Get Type to request corresponding image
	    	int tmpType=0;
	    	try{
	    		// An out-of-range position leaves the type at 0. The category lookup still runs
	    		// with that value.
	    		tmpType = items.get(position).type;
	    	}catch (IndexOutOfBoundsException e){
	    		//Avoid crashes when items are just removed from list
	    	}
	        Cursor cTemp = db.query("AndroAdmin_Categories", new String[] { "iconid"}, "entryid = '"+tmpType+"'", null, null, null, null);
	        if (cTemp != null ){
	        	cTemp.moveToFirst();
	        	try{
					// A missing or unparsable iconid falls back to 1, as does any failure in this
					// block.
					iconid = Integer.parseInt(cTemp.getString(0));
				} catch (RuntimeException e) {
					iconid = 1;
				}
	        }else{
	        	iconid=1;
	        }
	        cTemp.close();
	        db.close();
	        dbHelper.close();
    	}catch(Exception e){
    		iconid=1;
    	}

        // We construct a remote views item based on our widget item xml file, and set the
        // text based on the position.
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.appwidget_list_item);
        // iconid indexes the array built in onCreate. It must stay below my_notify_images' length.
        rv.setImageViewResource(R.id.appwidget_list_item_imageview1, imageResIds[iconid]);
        rv.setTextViewText(R.id.appwidget_list_item_textview1, items.get(position).serviceId);
        rv.setTextViewText(R.id.appwidget_list_item_textview2, items.get(position).title);

        //
		cal = Calendar.getInstance();
		ref_date = Calendar.getInstance();
		// entryId is used as a millisecond timestamp. The colour reflects its age: today,
		// yesterday, two days ago, or older.
		ref_date.setTime( new Date( items.get(position).entryId ));
		if(cal.get(Calendar.YEAR) == ref_date.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == ref_date.get(Calendar.DAY_OF_YEAR)){
			rv.setTextColor(R.id.appwidget_list_item_textview3 , Color.parseColor("#C9C9C9"));//TIME Grey light
		}else{
			cal.add(Calendar.DAY_OF_YEAR, -1); //yesterday
			if(cal.get(Calendar.YEAR) == ref_date.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == ref_date.get(Calendar.DAY_OF_YEAR)){
				rv.setTextColor(R.id.appwidget_list_item_textview3, Color.parseColor("#DBDB00"));//TIME Yellow
			}else{
				cal.add(Calendar.DAY_OF_YEAR, -1); //after yesterday
				if(cal.get(Calendar.YEAR) == ref_date.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == ref_date.get(Calendar.DAY_OF_YEAR)){
					rv.setTextColor(R.id.appwidget_list_item_textview3, Color.parseColor("#FFC000"));//TIME Orange
				}else{
					rv.setTextColor(R.id.appwidget_list_item_textview3, Color.parseColor("#CC0000"));//TIME Red
				}
			}
		}
		// Only hours and minutes are shown. The colour above is what tells the day apart.
		rv.setTextViewText(R.id.appwidget_list_item_textview3, timeFormat.format(items.get(position).entryId));//TIME

        
        // Next, we set a fill-intent which will be used to fill-in the pending intent template
        // which is set on the collection view.
        Bundle extras = new Bundle();
        extras.putInt("com.selbetra.serverpushnotificationslite.appwidgets.EXTRA_ITEM", position);
        extras.putLong("com.selbetra.serverpushnotificationslite.appwidgets.EXTRA_ITEM_ENTRYID", items.get(position).entryId);
        extras.putInt("com.selbetra.serverpushnotificationslite.appwidgets.EXTRA_ITEM_TYPE", items.get(position).type);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // Make it possible to distinguish the individual on-click
        // action of a given item
        rv.setOnClickFillInIntent(R.id.appwidget_list_item, fillInIntent);

        // Return the remote views object.
        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Treat all items in the ListView the same
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Item IDs are list positions, which shift when new rows come in at the top.
        return false;
    }

    @Override
    public void onCreate() {
    	// Get images in array XML
        imageNames = context.getResources().getStringArray(R.array.my_notify_images);
        imageCount = imageNames.length;
        imageResIds = new Integer[imageCount];
        for (int i = 0; i < imageCount; ++i) {
        	// Each name resolves to a drawable ID. If no drawable has that name, the ID is 0.
        	imageResIds[i] =context.getResources().getIdentifier(imageNames[i], "drawable", context.getPackageName());
        }
        // Items load once here. onDataSetChanged reloads them on each widget refresh.
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        // Reload the items
    	loadItems();
    }

    @Override
    public void onDestroy() {
        // In onDestroy() you should tear down anything that was setup for your data source,
        // eg. cursors, connections, etc.
    	items.clear();
    }

}
