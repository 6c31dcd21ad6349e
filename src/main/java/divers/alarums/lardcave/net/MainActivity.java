/*
 * Launcher screen that lists the stored alarms as "HH:MM  name" rows from the shared AlarmStore.
 * Tapping a row, or adding a new alarm, opens the edit screen with that alarm in the intent. The
 * list is rebuilt when the edit screen returns.
 */
package divers.alarums.lardcave.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class MainActivity extends Activity {
	private static final int REQUEST_EDIT_ALARM = 1;

	private AlarmStore store;
	private ArrayAdapter<String> alarmList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		store = AlarmStore.get(getApplicationContext());

		ListView lvAlarms = (ListView) findViewById(R.id.lvAlarms);
		alarmList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lvAlarms.setAdapter(alarmList);
		lvAlarms.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used directly as an index into store.alarms; this holds
				// because showAlarms adds rows in store order.
				editAlarm(store.alarms.get(position));
			}
		});

		Button bAddAlarm = (Button) findViewById(R.id.bAddAlarm);
		bAddAlarm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Alarm alarm = new Alarm();
				// The new alarm is stored before editing, so it is appended to store.alarms even
				// if the edit screen changes nothing.
				store.add(alarm, getApplicationContext());
				editAlarm(alarm);
			}
		});

		showAlarms();
	}

	private void showAlarms() {
		// Clearing first keeps rows from doubling each time the list is rebuilt.
		alarmList.clear();
		for (Alarm alarm : store.alarms) {
			alarmList.add(alarm.timeAsString() + "  " + alarm.name);
		}
	}

	private void editAlarm(Alarm alarm) {
		Intent intent = new Intent(this, EditAlarmActivity.class);
		// Alarm is both Serializable and Parcelable, so the cast picks the Parcelable putExtra
		// overload; without it the call is ambiguous.
		intent.putExtra("alarm", (Parcelable) alarm);
		startActivityForResult(intent, REQUEST_EDIT_ALARM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_EDIT_ALARM) {
			// Rebuilt whatever the result code is, since the edit screen may have changed or
			// deleted the alarm.
			showAlarms();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
