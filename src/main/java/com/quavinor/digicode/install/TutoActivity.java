/*
 * Shows a four-page tutorial in a ViewPager with a row of four dot images marking the current
 * page. The fragments are created in order and handed to TutoPagerAdapter, so list position
 * matches page number. Each page change resets every dot to the off image and then lights the one
 * for the new position. The toolbar's back icon finishes the activity with a slide-out animation.
 */
package com.quavinor.digicode.install;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.quavinor.digicode.install.data.TutoPagerAdapter;
import com.quavinor.digicode.install.fragments.Tuto1Fragment;
import com.quavinor.digicode.install.fragments.Tuto2Fragment;
import com.quavinor.digicode.install.fragments.Tuto3Fragment;
import com.quavinor.digicode.install.fragments.Tuto4Fragment;

import java.util.List;
import java.util.Vector;

public class TutoActivity extends AppCompatActivity {

	private final String LOG_TAG = "TutoActivity";
	private PagerAdapter mPagerAdapter;
	/**
	 * Dot indicators for pages 0 to 3, in order.
	 */
	private ImageView ivPage1;
	private ImageView ivPage2;
	private ImageView ivPage3;
	private ImageView ivPage4;

	@Override
	protected void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_tuto);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_header_back);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Define button listeners
        //back
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TutoActivity.this.finish();
				TutoActivity.this.overridePendingTransition(0, R.anim.right_slide_out);
			}
		});
		// List order sets the page positions that onPageSelected maps to dots.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, Tuto1Fragment.class.getName()));
		fragments.add(Fragment.instantiate(this, Tuto2Fragment.class.getName()));
		fragments.add(Fragment.instantiate(this, Tuto3Fragment.class.getName()));
		fragments.add(Fragment.instantiate(this, Tuto4Fragment.class.getName()));
		ivPage1 = (ImageView)findViewById(R.id.ivPage1);
		ivPage2 = (ImageView)findViewById(R.id.ivPage2);
		ivPage3 = (ImageView)findViewById(R.id.ivPage3);
		ivPage4 = (ImageView)findViewById(R.id.ivPage4);
		this.mPagerAdapter  = new TutoPagerAdapter(super.getSupportFragmentManager(), fragments);
		ViewPager pager = (ViewPager)super.findViewById(R.id.vpTuto);
		if (pager!=null) {
			pager.setAdapter(this.mPagerAdapter);
			// Keeps one page on either side alive while the user swipes.
			pager.setOffscreenPageLimit(1);
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
		
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
		
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
		
				@Override
				public void onPageSelected(int position) {
					// Clearing all four first leaves only the matching dot lit after a change:
					// position 2, for example, ends with only ivPage3 on.
					ivPage1.setImageResource(R.drawable.page_dot_off);
					ivPage2.setImageResource(R.drawable.page_dot_off);
					ivPage3.setImageResource(R.drawable.page_dot_off);
					ivPage4.setImageResource(R.drawable.page_dot_off);
					// A position outside 0 to 3 would leave every dot off.
					switch (position) {
						case 0:	
							ivPage1.setImageResource(R.drawable.page_dot_on);
						break;
						case 1:	
							ivPage2.setImageResource(R.drawable.page_dot_on);
						break;
						case 2:	
							ivPage3.setImageResource(R.drawable.page_dot_on);
						break;
						case 3:	
							ivPage4.setImageResource(R.drawable.page_dot_on);
						break;
					}
				}
				
			});
		}
	} 
		
}
