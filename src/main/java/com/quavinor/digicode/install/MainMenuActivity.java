/*
 * Shows the main menu: four image buttons that each open another screen with a slide transition,
 * and a ViewPager of four menu fragments that advances itself every three seconds. A Timer created
 * in onResume runs PagerTimerTask, which moves to the next page on the UI thread and wraps to the
 * first after the last. Touching the pager or pausing the activity cancels the timer, so
 * auto-scroll stops until the next onResume. currentPage is shared by the page-change listener and
 * the timer task, which keeps auto-scroll in step with manual swipes.
 */
package com.quavinor.digicode.install;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.quavinor.digicode.install.data.BoxMenuPagerAdapter;
import com.quavinor.digicode.install.fragments.ConnectedMainMenuFragment;
import com.quavinor.digicode.install.fragments.InfosMainMenuFragment;
import com.quavinor.digicode.install.fragments.LogoutMainMenuFragment;
import com.quavinor.digicode.install.fragments.VirtualMainMenuFragment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MainMenuActivity  extends AppCompatActivity {

	private final String LOG_TAG = "MainMenuActivity";
	private PagerAdapter mPagerAdapter;
	private ViewPager pager;
	/**
	 * Index of the shown page, 0 to 3; written by onPageSelected and by PagerTimerTask, both on
	 * the UI thread.
	 */
	private int currentPage=0;
	/**
	 * Replaced by a new Timer on every onResume, because a cancelled Timer cannot schedule further
	 * tasks.
	 */
	private Timer pagerTimer;
	/**
	 * Guards the cancel calls so a Timer is cancelled only while one has been scheduled and not
	 * yet stopped.
	 */
	private boolean pagerTimerIsRunning=false;
	protected ProgressBar pbLoader;

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_main_menu);
		//Toolbar setup
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_header);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        //Define button listeners
		ImageButton btnAppInfos = (ImageButton)findViewById(R.id.ibAppInfos);
		if (btnAppInfos!=null) {
			// Each button opens its screen with the new activity sliding in from the right and
			// this one sliding out to the left; a button absent from the layout simply gets no
			// listener.
			btnAppInfos.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(MainMenuActivity.this, AppInfosActivity.class);
			        MainMenuActivity.this.startActivity(myIntent);
			        MainMenuActivity.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				}
			});
		}
		
		ImageButton btnConnected = (ImageButton)findViewById(R.id.ibConnection);
		if (btnConnected!=null) {	
			btnConnected.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(MainMenuActivity.this, ConnectedListActivity.class);
			        MainMenuActivity.this.startActivity(myIntent);
			        MainMenuActivity.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				}
			});
		}
		
		ImageButton btnOffline = (ImageButton)findViewById(R.id.ibOffline);
		if (btnOffline!=null) {	
			btnOffline.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(MainMenuActivity.this, OffLineListActivity.class);
			        MainMenuActivity.this.startActivity(myIntent);
			        MainMenuActivity.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				}	
			});
		}
		
		ImageButton btnVirtual = (ImageButton)findViewById(R.id.ibVirtual);
		if (btnVirtual!=null) {	
			btnVirtual.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(MainMenuActivity.this, VirtualListActivity.class);
			        MainMenuActivity.this.startActivity(myIntent);
			        MainMenuActivity.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				}
			});
		}
		
        //Box Menu Thumbnail setup
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, ConnectedMainMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, LogoutMainMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, VirtualMainMenuFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, InfosMainMenuFragment.class.getName()));
		this.mPagerAdapter  = new BoxMenuPagerAdapter(super.getSupportFragmentManager(), fragments);
		pbLoader = (ProgressBar)findViewById(R.id.pbLoader);
		this.pager = (ViewPager)super.findViewById(R.id.vpMainMenu);
		if (pager!=null) {
			pager.setAdapter(this.mPagerAdapter);
			// Keeps one neighbouring page on each side alive, so the next auto-scroll target is
			// usually already created.
			pager.setOffscreenPageLimit(1);
			pager.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			    	// Any touch, including the start of a swipe, stops auto-scroll until the next
			    	// onResume; returning false lets the ViewPager still handle the swipe.
			    	if (pagerTimerIsRunning) {
			    		pagerTimer.cancel();
			    	}
			    	pagerTimerIsRunning=false;
			    	return false;
			    }
			});
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
		
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
		
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
		
				@Override
				public void onPageSelected(int position) {
					// Also fires for the timer's own setCurrentItem calls, so currentPage follows
					// both manual and automatic changes.
					currentPage=position;				
				}
				
			});
		}
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		//Start pager auto scroll timer
		pagerTimer = new Timer();
        // First advance after 3000 ms, then one every 3000 ms.
        pagerTimer.schedule(new PagerTimerTask(), 3000,3000);
        pagerTimerIsRunning=true;
	}
	
	@Override
    protected void onPause() {

        super.onPause();
        if (pagerTimerIsRunning) {
            pagerTimer.cancel();
        }
        // Stays false until onResume schedules a fresh timer.
        pagerTimerIsRunning=false;
	}
	
	/**
	 * Runs on the Timer's background thread, so the page change is posted to the UI thread, where
	 * the ViewPager may be changed.
	 */
	protected class PagerTimerTask extends TimerTask {
		@Override
		public void run() {
			MainMenuActivity.this.runOnUiThread(new Runnable() {
			@Override
					public void run() {
						// Wraps after the fourth page: 3 goes to 0, while 1 goes to 2; the true
						// flag animates the move.
						if (currentPage>=3) {
							currentPage=0;
						}
						else {
							currentPage++;
						}
						pager.setCurrentItem(currentPage, true);
					}
			});
		}
	}
	
	
}
