/*
 * Acts as a relay with no screen of its own: without a JUMPCODE extra it starts UpdateService, and
 * with any JUMPCODE it relaunches StartActivity as a launcher entry. In both cases it finishes at
 * once.
 */
package com.solvolia.twooranges.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvolia.twooranges.R;
import com.solvolia.twooranges.util.update.UpdateService;

public class UpdateActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		Bundle b = getIntent().getExtras();
		int jump_code = -1;
		if (b != null)
		{
			jump_code = b.getInt("JUMPCODE",-1);
		}
		// -1 serves both as the default and as the "no extra" value, so passing -1 explicitly also
		// starts the update.
		if (jump_code == -1)
		{
			// update
	    	Intent intent = new Intent(UpdateActivity.this,UpdateService.class);
	    	startService(intent);
		}
		else
		{
			// jump to start page
			Intent intents = new Intent(this, StartActivity.class);  
            intents.setAction(Intent.ACTION_MAIN);  
            intents.addCategory(Intent.CATEGORY_LAUNCHER);  
            intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  
            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
            startActivity(intents);
		}
		this.finish();
	}

}
