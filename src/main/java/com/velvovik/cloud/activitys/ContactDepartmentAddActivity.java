/*
 * Lets the user name a new department in an enterprise and submit it to the server. onCreate reads
 * the enterprise id and shows the enterprise name as the default superior. It then checks the name
 * on every keystroke and toggles the OK menu item, so it relies on onCreateOptionsMenu having
 * already set okMenuItem. Tapping the superior row opens a department picker whose result replaces
 * parentId. OK sends CloudApi.addContactGroup with this activity as callback, and onResponse
 * closes the screen only when the server answers with code 200.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

public class ContactDepartmentAddActivity extends BaseActivity implements View.OnClickListener,HttpEngine
		.ResponseCallback
{
	/**
	 * Enterprise record looked up from entId; it is read only for its name, which is the initial
	 * superior label.
	 */
	private EnterpriseData department;
	private int entId;
	/**
	 * 0 places the new department directly under the enterprise; the picker result overwrites it,
	 * and onResponse broadcasts a contact update only while it is still 0.
	 */
	private int parentId = 0;
	private EditText nameEdit;
	private MenuItem okMenuItem;
	private RelativeLayout superiorLayout;
	private TextView superiorNameView;
	/**
	 * Handle returned by addContactGroup, kept so onDestroy can cancel a request still running.
	 */
	private AsyncTask submitTask;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.yk_activity_contact_add_department );
		setTitle( R.string.contact_department_add );

		// A missing "ent_id" extra gives 0, which is then used for both the lookup and the
		// request.
		entId = getIntent().getIntExtra( "ent_id", 0 );
		department = MountDataBaseManager.getInstance().getEnt( entId );

		nameEdit = ( EditText ) findViewById( R.id.yk_contact_add_department_name_et );
		superiorLayout = ( RelativeLayout ) findViewById( R.id.yk_contact_add_department_superior_rl );
		superiorNameView = ( TextView ) findViewById( R.id.yk_contact_add_department_superior_name_tv );

		superiorNameView.setText( department.getEntName() );
		superiorLayout.setOnClickListener( this );

		nameEdit.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void beforeTextChanged( CharSequence charSequence, int i, int i2, int i3 ) {

			}

			@Override
			public void onTextChanged( CharSequence charSequence, int i, int i2, int i3 ) {
				// True when DateUtil.isValidName rejects the text.
				boolean allNumber = !DateUtil.isValidName( charSequence.toString() );
				boolean isEmpty = TextUtils.isEmpty( charSequence.toString().trim());
				// Despite its name, this is the passing flag: 20 characters gives true, 21 gives
				// false and the first error tip.
				boolean lengthError = charSequence.length() <= 20 ? true : false;
				boolean isZero = charSequence.toString().equals( "0" );

				// Only the first matching case sets an error, in this order: blank clears it, then
				// an invalid name, then exactly "0", then over 20 characters.
				if( isEmpty ) {
					nameEdit.setError( null );
				} else if( allNumber ) {
					nameEdit.setError( getString( R.string.yk_group_name_error_tip_two ) );
				}else if( isZero ){
					nameEdit.setError( getString( R.string.yk_group_name_error_tip_three ) );
				} else if( !lengthError ) {
					nameEdit.setError( getString( R.string.yk_group_name_error_tip_one ) );
				}

				// OK is enabled only when every check passes; the length is counted on the
				// untrimmed text, while the submitted name is trimmed.
				okMenuItem.setEnabled( !(isZero)
						&& charSequence.length() > 0 && !allNumber
						&& !isEmpty && lengthError );

			}

			@Override
			public void afterTextChanged( Editable editable ) {

			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.yk_menu_contact_department_add, menu );
		// Kept so the text watcher can toggle it; it starts disabled until a valid name is typed.
		okMenuItem = menu.findItem( R.id.yk_contact_department_ok_menu );
		okMenuItem.setEnabled( false );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			case R.id.yk_contact_department_ok_menu:
				String name = nameEdit.getText().toString().trim();
				ToastUtils.showLoadingDialog( this, getString( R.string.tip_is_loading ), submitTask );
				// The trimmed name is sent with the current parentId; the outcome arrives in
				// onResponse.
				submitTask = CloudApi.getInstance().addContactGroup( entId, parentId, name, this );
				break;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onClick( View view ) {
		switch( view.getId() ) {
			case R.id.yk_contact_add_department_superior_rl:
				Intent departmentIntent = new Intent( this, DepartmentSelectActivity.class );
				departmentIntent.putExtra( "ent_id", entId );
				departmentIntent.putExtra( "check_mode", 16 );
				// Request code 1222 is the value onActivityResult matches to read the picked
				// department.
				startActivityForResult( departmentIntent, 1222 );
				break;
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		switch( requestCode ) {
			case 1222:
				// A cancelled picker leaves parentId and the superior label unchanged.
				if( resultCode == RESULT_OK ) {
					GroupData result = data.getParcelableExtra( "group_data" );
					parentId = result.getId();
					superiorNameView.setText( result.getName() );
				}
				break;
		}
	}

	@Override
	public void onResponse( int requestCode, Object callbackObject, int errorCode ) {
		// The loading dialog is dismissed before any branch, so every outcome closes it.
		ToastUtils.dismissLoadingDialog( this );
		// error code 1: no network connection
		if( errorCode == 1 ) {
			ToastUtils.showToast( R.string.tip_net_is_not_available );
		} else {
			// 144: add department request
			if( requestCode == 144 ) {
				if( callbackObject != null ) {
					GroupData data = ( GroupData ) callbackObject;
					if( data.getCode() == 200 ) {
						// Only a top-level department triggers the contact list broadcast.
						if( parentId == 0 ) {
							ContactFragment.broadcastUpdate( this );
						}
						ToastUtils.showToast( R.string.contact_add_successful_toast );
						finish();
					} else {
						// On a server-side failure, the server's message is shown and the screen
						// stays open so the user can retry.
						ToastUtils.showToastText( data.getErrorMsg() );
					}
				} else {
					ToastUtils.showToast( R.string.tip_connect_server_failed );
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( submitTask != null ) {
			// cancel(true) stops a pending submission when the screen is destroyed.
			submitTask.cancel( true );
		}
	}
}
