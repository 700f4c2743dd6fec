/*
 * Lets the user pick a configuration server from a fixed name/address list or type one in, then
 * stores the address in VersionManager.remoteConfigServerURL and closes. onCreate builds one map
 * per name/address pair and binds the maps to the list. Tapping a row copies its address into the
 * edit field. onGo2Server reads that field, so both the list and typed input reach the same path.
 */
package com.bratedex.fcard2014;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectServer extends Activity {
	
	// Server information: pairs of name and address
	private final  String[] serverInfo={
			"local",					"http://localhost/FCConfigServer",
			"dev-a",					"http://192.168.1.101/FCConfigServer",
			"cs-virtual",				"http://192.168.1.134/FCConfigServer",
			"dev-test",					"http://dev.cardgame.example/FCConfigServer",   // Test environment
			"online",					"http://www.cardgame.example/FCConfigServer",   // Product environment
			
			"dev-b",					"http://192.168.1.200/FCConfigServer",
			};


	/**
	 * Map keys shared by every row map and by the adapter's from array, which links each key to a
	 * row view.
	 */
	final String serverName = "ServerName";
	final String serverAddress = "ServerAddress";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_server);
		
        Button btnGo = (Button) findViewById(R.id.buttonGo2Server);
        btnGo.setFocusable(true);
        btnGo.requestFocus();
        btnGo.setFocusableInTouchMode(true);
        
        // Get the view
        ListView serverList = (ListView) findViewById(R.id.listViewServer);
        
        // ArrayList of server information
        ArrayList<HashMap<String, String>> serverlist;
        serverlist = new ArrayList<HashMap<String, String>>();
        // The index advances twice per pass, so entries 0 and 1 form the first row, 2 and 3 the
        // second, and so on.
        for( int i=0; i<serverInfo.length; i++ )
        {
            HashMap<String, String> map = new HashMap<String, String>();

          	map.put(serverName, serverInfo[i++]);
          	map.put(serverAddress, serverInfo[i]);
            serverlist.add(map);        	
        }
        
        // Keys used in list item
        String[] from = { serverName, serverAddress };

        // Ids in list item
        int[] to = { R.id.listItemServerName, R.id.listItemServerAddress };
        
        // Adapter for attaching the data
        SimpleAdapter adapter = new SimpleAdapter(this, serverlist, R.layout.list_item, from, to);
        serverList.setAdapter(adapter);
        
        // Listen to the on-click event
        serverList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
        	 public void onItemClick(AdapterView<?> parent,View view,int position,long id){
 
        		 // The address comes from the tapped row's own view, so the field receives exactly
        		 // the text that row shows.
        		 TextView tv1 = (TextView)view.findViewById(R.id.listItemServerAddress);
        		 EditText editServerAddress = (EditText)findViewById(R.id.editTextServerAddress);
        		 
        		 editServerAddress.setText(tv1.getText());
        	}
        });

        
	}
	
	// On-click event
	public void onGo2Server(View v) {
		
		EditText editServerAddress = (EditText)findViewById(R.id.editTextServerAddress);

		String serverAddress = editServerAddress.getText().toString();
		// An empty field leaves the activity open and the stored URL unchanged.
		if(!serverAddress.isEmpty())
		{			
			// Static field, so the chosen address stays readable from VersionManager after this
			// activity finishes.
			VersionManager.remoteConfigServerURL = serverAddress;
			
			// Return to the caller
			setResult(Activity.RESULT_CANCELED);		
			finish();
		}
	}
	
	/**
	 * Clears cached data through the shared asset manager and leaves the server choice untouched.
	 */
	public void onClearLocalData(View v){	
		FCAssetManager.sharedInstance().clearCacheData();
	}
	
}
