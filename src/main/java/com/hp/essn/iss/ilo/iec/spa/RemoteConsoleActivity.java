/*
 * Runs the full-screen remote console for one iLO connection. onCreate binds the views, then
 * reuses the shared StateMachine singleton or restarts it if halted, takes its command session and
 * registers itself with it. It then stores the server's machine type, host name and iLO version in
 * the local database and logs out of the web session. Updates arrive as Messages on mHandler,
 * whose codes are the constants below, and each is routed to a change* or NotifyShare method that
 * sets a text view, a button image or a dialog. The bottom-menu buttons turn taps into
 * command-session calls for power and URL virtual media, open the web interface in a browser, or
 * show the on-screen keyboard. Leaving goes through a confirmation dialog or closeActivity; both
 * set m_isCloseiLO, close the WebUI if it is still open, and finish.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/*********************************************************
 *
 * RemoteConsoleActivity Class 
 * Implements RemoteConsole
 *
 *********************************************************/
public class RemoteConsoleActivity extends Activity {
	/**
	 * Message.what codes dispatched by mHandler. DISPLAY, MESSAGE and SHARE carry text in obj.
	 * ENC, HEALTH, POWER and POST_CODE carry a number in arg1. DISPLAY_ID and MESSAGE_BY_ID carry
	 * a string resource id in arg1. MESSAGE_CLEAR carries nothing.
	 */
	public static final int DISPLAY          = 0x00010001;
	public static final int ENC              = 0x00010002;
	public static final int MESSAGE          = 0x00010003;
	public static final int HEALTH           = 0x00010004;
	public static final int POWER            = 0x00010005;
	public static final int SHARE            = 0x00010006;
	public static final int POST_CODE        = 0x00010007;
	public static final int DISPLAY_ID       = 0x00010011;
	public static final int MESSAGE_BY_ID    = 0x00010013;
	public static final int MESSAGE_CLEAR    = 0x00010023;	

	/**
	 * Default English texts, public and static; onCreate replaces them with localized resource
	 * strings, and the replaced values stay in these static fields for the rest of the process.
	 */
	public static String Share_DENY   = " request sharing this session has been denied";
	public static String ACQUIRED_QUIT = "This remote console session has been acquired by ";
	public static String USER = "User";
	public static String ATNETADDR = "at network address";
	/**
	 * Static, so it outlives each activity instance; it is set only once onCreate has passed the
	 * WebUI state check.
	 */
	private static int Pid = 0;

	/**
	 * Stays null when onCreate returns early, which is why onDestroy tests it.
	 */
	private VideoView m_videoview;
        private RelativeLayout m_bottommenu;
        private Button m_buttonClose;
        private Button m_buttonLED;
        private Button m_buttonKeyboard;
        private Button m_buttonPower;
        private Button m_buttonMedia;
        private TextView m_textViewInfo; 
        private TextView m_textViewMessage;
        private EditText m_editurl;
        /**
         * Taken from the StateMachine singleton in onCreate; every power and virtual media action
         * goes through it, and its status_power decides which power choices are offered.
         */
        private CmdSession m_cmdsession;
        
        /**
         * Tracks the menu only when it is changed through setMenuVisible; other code sets the
         * menu's visibility directly.
         */
        private boolean m_menuVisible = false;
        private SPAKeyboard keyboard;
        /**
         * Set true on each exit path (confirmed disconnect and closeActivity) before the activity
         * finishes.
         */
        private boolean m_isCloseiLO = false;
        private String m_webiLOIP;
        private String m_webiLOUserName;
	private String m_webiLOPassword;
        /**
         * Session key from the launching intent, sent as a cookie when the web interface is
         * opened; both logouts use LoginAndLogout's own sessionKey instead.
         */
        private String m_sessionKey;
        /**
         * Name of the tab that launched this screen; it must be non-null, because saveSystemInfo
         * calls equals on it.
         */
        private String m_currentTab;
        /**
         * True when the display was 480 pixels wide or less at creation; changeVideoMessage then
         * shows an empty string.
         */
        private boolean m_isOmitMessage=false;
        /**
         * URL last mounted from this instance. It is empty before any mount and after an unmount,
         * and it is shown read-only in the unmount dialog.
         */
        private String m_virtualMediaURL = "";
        
        /*
	 * WebUI UI
	 */
	public WebiLOLoginActivity WebUI = new WebiLOLoginActivity();
        
	@Override
	protected void onDestroy() {
		DebugLog.LogD("RemoteConsoleActivity", "onDestroy.");
		// The video is stopped before the framework teardown in super.onDestroy; an activity that
		// finished early in onCreate has no video view.
		if (m_videoview != null)
			m_videoview.stop();
		super.onDestroy();	
		// Only requests a collection after the framework teardown; the runtime may ignore it.
		System.gc();		
	}
	
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);            
            
	    // Android requires window features to be requested before content is added, so this must
	    // precede setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
 
            setContentView(R.layout.remoteconsole);
	 
	    // When the WebUI has not been initialised and the recorded crash pid is not this process,
	    // the activity returns before any view field is bound. It answers ErrorResult 24 with
	    // RESULT_ERROR, as closeActivity answers its results.
	    if(WebiLOLoginActivity.CheckWebUIInitState(this) == false
	       && !String.valueOf(android.os.Process.myPid()).equals(WebiLOLoginActivity.GetWebUICrashPid(this)) 
	      ){
	        WebiLOLoginActivity.CloseWebUICrashSession(this);
	        Intent intent = new Intent();
		intent.putExtra("ErrorResult", 24);
		setResult(SelectiLOActivity.RESULT_ERROR, intent);	
		finish();
		return;
	    }
	    
	    DebugLog.LogD( "SPA", "SPA RemoteConsoleActivity GetWebUICrashPid");
	    // Recorded only after the WebUI check has passed; an instance that finished early leaves
	    // the previous value.
	    Pid = android.os.Process.myPid();
	    
            // The listeners attached here read m_videoview, m_cmdsession and keyboard only when
            // clicked, so it is fine to bind them before those fields are assigned below.
            setWidgets();
            
            m_videoview = (VideoView)findViewById(R.id.videoview);//remoteconsole video view
            m_bottommenu = (RelativeLayout)findViewById(R.id.bottom_menu);//bottom menu(close,keyboard,power)
            // m_bottommenu must be bound on the line above first, since setMenuVisible
            // dereferences it; the console opens with the menu shown.
            setMenuVisible(true);

	    Share_DENY = getString(R.string.Share_DENY);
	    USER = getString(R.string.USER);
	    ATNETADDR = getString(R.string.ATNETADDR);
	    ACQUIRED_QUIT = getString(R.string.ACQUIRED_QUIT);	    
	    
	    StateMachine sm = StateMachine.instance();
	    
            // A halted machine is restarted with ip, auth_token and str_session_key from the
            // launching intent, and this activity's video view becomes its listener; a running
            // machine is reused as is. Either way its cmd session is taken below.
            if(sm.isHalt())//Stop
            {
		DebugLog.LogD("RemoteConsoleActivity", "State machine invalid, restarting.");
		String ip = getIntent().getStringExtra("ip");
		String authToken = getIntent().getStringExtra("auth_token");
		String sessionKey = getIntent().getStringExtra("str_session_key");
		sm.setParam(ip, authToken, sessionKey);
		sm.setSMListener(m_videoview);
		sm.start();
            }
            m_cmdsession = sm.cmd;
     	    // Registers this activity with the command session.
     	    m_cmdsession.SetRemote(this);
	    
	    
            /* Refresh the video after showing the bottom menu. */
	    m_videoview.refreshVideo(true);
	    
	    DisplayMetrics dm = new DisplayMetrics();
    	    getWindowManager().getDefaultDisplay().getMetrics(dm);
    	    DebugLog.LogD("Debug: ", "width pixels: "+dm.widthPixels);
    	    // Example: a 480-pixel-wide display sets the flag and a 481-pixel one leaves it false;
    	    // the width is checked only here, while onConfigurationChanged hides the text view
    	    // instead.
    	    if( dm.widthPixels < 481)
    	    {
    	    	m_isOmitMessage = true;
    	    }
    	    
            // These extras feed the web interface button, the database writes and the logout
            // calls.
            m_webiLOIP = getIntent().getStringExtra("ip");
            m_webiLOUserName = getIntent().getStringExtra("username");
	    m_webiLOPassword = getIntent().getStringExtra("password");
            m_sessionKey = getIntent().getStringExtra("str_session_key");
            m_currentTab = getIntent().getStringExtra("currentTab");
            
            // The keyboard draws over the video view; Init must run before any OpenKeyboard,
            // CloseKeyboard or Reload call from the listeners, the back key or configuration
            // changes.
            keyboard = new SPAKeyboard(this,m_videoview);
            keyboard.Init();

            if(m_isCloseiLO == false)
            {
                // The type is only logged here; saveSystemInfo queries the session again.
                String  type = m_cmdsession.GetMachineType();
                DebugLog.LogD("DEBUG","MachineType: "+type );
                
	        saveSystemInfo();
            }
            /* log out of the iLO web session */
            LoginAndLogout logout = LoginAndLogout.getInstance();
    	    // Logs out of the web session for the intent's iLO address, using the key held by the
    	    // LoginAndLogout singleton.
    	    logout.logoutAsync().execute(m_webiLOIP, logout.sessionKey);
    	    
    	    Toast t = Toast.makeText(this, R.string.remoteconsole_menu_info, Toast.LENGTH_LONG);
    		t.show();
        }
        
        /**
         * Reads the machine type, server name and iLO version from the command session into the
         * keys "machine", "HOST" and "VERSION", then writes them for the address m_webiLOIP. The
         * history row is always updated; the database is opened and closed within this call.
         */
        private void saveSystemInfo() {
            Map<String, String> contents = new HashMap<String, String>();
            contents.put("machine", m_cmdsession.GetMachineType());
            contents.put("HOST", m_cmdsession.GetServerName());
            contents.put("VERSION", m_cmdsession.GetiLOVersion());
            
            DatabaseiLOs db = new DatabaseiLOs(this);
		
            /** update the history information */
            db.updateHistory(m_webiLOIP, contents);
	    		
            /** update the ilo information only when the history is not the current page otherwise these data will change in the listview */
	    if(!m_currentTab.equals("History")){
                db.update(m_webiLOIP, contents);
            }
	    /** close database */
            db.close();
	}
	
	/**
	 * Binds the menu views and attaches the click handlers for Close, Keyboard, LED (web
	 * interface), Media and Power.
	 */
	private void setWidgets()
        {
            m_buttonClose = (Button)findViewById(R.id.button_close);
            m_textViewInfo = (TextView)findViewById(R.id.textview_sizeinfo);        
            m_textViewMessage = (TextView)findViewById(R.id.textview_message);
            m_buttonKeyboard = (Button)findViewById(R.id.button_keyboard);
            m_buttonLED = (Button)findViewById(R.id.button_led);
            m_buttonMedia = (Button)findViewById(R.id.button_media);
            m_buttonPower = (Button)findViewById(R.id.button_power);
        
            // Close asks for confirmation. On OK it marks the session as closing, stops the video,
            // shuts the WebUI unless it is already closed, and finishes without setting a result.
            // Cancel has an empty handler, so the dialog simply dismisses.
            m_buttonClose.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(RemoteConsoleActivity.this);
                    builder.setMessage(R.string.remoteconsole_disconnect);
                    builder.setPositiveButton(R.string.remoteconsole_ok,new  DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            m_isCloseiLO = true;
                            m_videoview.stop();
                            if (WebiLOLoginActivity.CheckWebUICloseState(RemoteConsoleActivity.this) == false)
						{
							// The static m_Close_WebUI flag is set before KillWebUI; onKeyDown and
							// closeActivity repeat the same pair.
							WebiLOLoginActivity.m_Close_WebUI = true;
							WebiLOLoginActivity.KillWebUI(RemoteConsoleActivity.this);
						}
                            finish();
                        }
                        });
			    builder.setNegativeButton(R.string.remoteconsole_cancel, new DialogInterface.OnClickListener()
			    {
				    public void onClick(DialogInterface dialog, int which){

				    }
				});
			    Dialog d = builder.create();
			    d.show();		  
		}		      		      
	    });    

            m_buttonKeyboard.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                    {        
                        // Opening the keyboard hides the bottom menu; the back key or a rotation
                        // shows it again when the keyboard is closed.
                        keyboard.OpenKeyboard();
                        setMenuVisible(false);
                    }
                });
		
            m_buttonLED.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {        
                    // Opens the web interface in an external browser at https plus the iLO
                    // address, then confirms with a toast. The session key goes as a Cookie header
                    // inside a Bundle under "com.android.browser.headers", an extra that only
                    // browsers reading it apply.
                    Uri loginUri = Uri.parse("https://" + m_webiLOIP);
		    Intent intent = new Intent(Intent.ACTION_VIEW, loginUri);
		    Bundle b = new Bundle();
		    b.putString("Cookie", "SessionKey=" + m_sessionKey);
		    intent.putExtra("com.android.browser.headers", b);
		    startActivity(intent);
							
		    Toast.makeText(RemoteConsoleActivity.this, 
                                                   getString(R.string.selectilo_dialog_choice_web_interface), 
                                                   Toast.LENGTH_LONG).show();
		    }
                });
		
            m_buttonMedia.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v)
		{        
                    AlertDialog.Builder builder = new AlertDialog.Builder(RemoteConsoleActivity.this);
		    // An icon id of 0 shows no icon.
		    builder.setIcon(0);
		    builder.setTitle(R.string.remoteconsole_virtualmedia);
		    LayoutInflater inflater = LayoutInflater.from(builder.getContext());
		    final View view = inflater.inflate(R.layout.mountdialog, null);
		    builder.setView(view);
		    // Rebound to the field of each newly inflated dialog, so the positive handler reads
		    // the text of the dialog now open.
		    m_editurl = (EditText)view.findViewById(R.id.edit_mounturl);
															
		    String buttonName = null;
		    if(m_cmdsession.GeturlDVDConnected() == false)
		    {    
                        buttonName = getString(R.string.remoteconsole_mount);
                        m_editurl.setText("http://");			    	
                        Editable etext = m_editurl.getText();
                        Selection.setSelection(etext, etext.length());
                    }
		    else
		    {
                        buttonName = getString(R.string.remoteconsole_unmount);
                        m_editurl.setText(m_virtualMediaURL);
                        m_editurl.setEnabled(false);
                    }
							
                    builder.setPositiveButton(buttonName, new  DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
				    // The connection state is read again at click time, so if it changed while the
				    // dialog was open, the action follows the new state rather than the button's
				    // label.
				    if(m_cmdsession.GeturlDVDConnected() == false)
       				    {
                                        String url = m_editurl.getText().toString();
                        		if(url.equals("http://") == true)
                        		{
					    /* keep the dialog open while the error is shown */
					    try{
						// mShowing is a private field of Dialog, the superclass of the AlertDialog
						// class. Clearing it makes the automatic dismiss after this button click
						// treat the dialog as already hidden, so it stays behind the error dialog.
						// If reflection fails, the exception is swallowed and the dialog closes as
						// usual.
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
                                        	field.setAccessible(true);  
                                        	field.set(dialog, false); 
							}catch(Exception e){}
                        			
                        			AlertDialog.Builder builderError = new AlertDialog.Builder(RemoteConsoleActivity.this);
                        			builderError.setMessage(R.string.remoteconsole_mount_error);
                        			builderError.setNegativeButton(R.string.exitdialog_cancel,new DialogInterface.OnClickListener(){
                        				public void onClick(DialogInterface dialog, int which){
                        					
                        				}
                        			});
                        			Dialog d = builderError.create();
                        			d.show();		 	
                        		}
                        		else
                        		{
					
						try{
						// Sets mShowing back to true so the dismiss after this click really closes
						// the dialog, even when an earlier rejected attempt left the flag false.
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
                                        	field.setAccessible(true);  
                                        	field.set(dialog, true); 
							}catch(Exception e){}
						
                        			// The URL is stored only after ConnectUrl has been called, so
                        			// the next dialog opened in unmount mode shows it.
                        			m_cmdsession.ConnectUrl(m_editurl.getText().toString(), false);   
						m_virtualMediaURL = m_editurl.getText().toString(); 
                        		}                
       					 }
                        		else
                        		{
					    
					    try{
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
                        field.setAccessible(true);  
                        field.set(dialog, true); 
							}catch(Exception e){}
                        		    m_cmdsession.DisconnectUrl(false);
					    m_virtualMediaURL = "";
                            		}                                 
					}
				    });
											
                    builder.setNegativeButton(R.string.remoteconsole_cancel, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
			try{
						// Cancel restores mShowing as well, so a dialog kept open by a rejected
						// mount can still be dismissed.
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
                                        	field.setAccessible(true);  
                                        	field.set(dialog, true); 
							}catch(Exception e){}
			}
                    });
                    Dialog d = builder.create();
                    d.show();         
                }
            });        
        
            m_buttonPower.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {        
                    // When status_power is 0, only a momentary press is offered, and tapping it
                    // sends the command at once with no warning; any other value offers four
                    // choices, each confirmed first.
                    if (m_cmdsession.status_power == 0)
                    {								
                        String[] choices = new String[1];        
                        choices[0] = getString(R.string.remoteconsole_momentary);
                                    
                        ListAdapter listadapter = new SpecialAdapter(RemoteConsoleActivity.this, 
                                R.layout.dialog_listitem, R.id.textview_dialog_list_item, choices);

                        AlertDialog.Builder  builder = new AlertDialog.Builder(RemoteConsoleActivity.this);        
                        builder.setTitle(R.string.system_power);
                        builder.setAdapter(listadapter, new DialogInterface.OnClickListener(){        
                            public void onClick(DialogInterface dialog,int which) {        
                                 // which is the index into choices; with a single choice, only 0
                                 // sends anything.
                                 switch (which)
                                  {
                                    case 0: /* momentary press */
                                        m_cmdsession.SendCmdPowerSwitch(m_cmdsession.POWER_PULSE);
                                        break;
                                    default:
                                        break;
                                 }
                            }
                        });
                        Dialog d = builder.create();
                        d.show();

                    } 
                    else 
                    {
                        String[] choices = new String[4];
                        choices[0] = getString(R.string.remoteconsole_momentary);
                        choices[1] = getString(R.string.remoteconsole_hold);
                        choices[2] = getString(R.string.remoteconsole_coldboot);
                        choices[3] = getString(R.string.remoteconsole_reset);
                        
                        ListAdapter listadapter = new SpecialAdapter(RemoteConsoleActivity.this, 
                                R.layout.dialog_listitem, R.id.textview_dialog_list_item, choices);
                                
                        AlertDialog.Builder builder = new AlertDialog.Builder(RemoteConsoleActivity.this);        
                        builder.setTitle(R.string.system_power);
                        builder.setAdapter(listadapter, new DialogInterface.OnClickListener(){        
                            public void onClick(DialogInterface dialog,int which) {        
                                 // which follows the choices array order: 0 sends POWER_PULSE, 1
                                 // POWER_HOLD, 2 POWER_CYCLE and 3 POWER_RESET. Each command is
                                 // sent only after OK on its warning dialog; Cancel sends nothing.
                                 switch (which)
                                 {
                                     case 0: /* momentary press */
                                     {       
                                        AlertDialog.Builder   builder = new AlertDialog.Builder(RemoteConsoleActivity.this);
                                        builder.setTitle(R.string.remoteconsole_warning_title);
                                        builder.setMessage(R.string.remoteconsole_warning_momentary);
										
                                        builder.setPositiveButton(R.string.remoteconsole_ok,new  DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which){
                                                m_cmdsession.SendCmdPowerSwitch(m_cmdsession.POWER_PULSE);
                                            }
                                        });
                                        builder.setNegativeButton(R.string.remoteconsole_cancel, new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which){
                                                
                                            }
                                        });
                                        Dialog d=builder.create();
                                        d.show();
				   break;
                            	     }

                                     case 1: /* press hold */
                                     {       
                                        AlertDialog.Builder  builder = new AlertDialog.Builder(RemoteConsoleActivity.this);
                                        builder.setTitle(R.string.remoteconsole_warning_title);
                                        builder.setMessage(R.string.remoteconsole_warning_hold);
					
                                        builder.setPositiveButton(R.string.remoteconsole_ok,new  DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which){
                                                m_cmdsession.SendCmdPowerSwitch(m_cmdsession.POWER_HOLD);
                                            }
                                        });
                                        builder.setNegativeButton(R.string.remoteconsole_cancel, new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which){
                                                
                                            }
                                        });
                                        Dialog d=builder.create();
                                        d.show();
                                         break;
                                     }

                                     case 2: /* cold boot */
                                     {       
                                        AlertDialog.Builder       builder = new AlertDialog.Builder(RemoteConsoleActivity.this);
                                        builder.setTitle(R.string.remoteconsole_warning_title);
                                        builder.setMessage(R.string.remoteconsole_warning_coldboot);
					
                                        builder.setPositiveButton(R.string.remoteconsole_ok,
						new  DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which){
                                                m_cmdsession.SendCmdPowerSwitch(m_cmdsession.POWER_CYCLE);
                                            }
                                        });
                                        builder.setNegativeButton(R.string.remoteconsole_cancel, new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which){
                                                
                                            }
                                        });
                                        Dialog d=builder.create();
                                        d.show();

                                        break;
                                      }

                                      case 3: /* reset */
                                      {       
                                         AlertDialog.Builder  builder = new AlertDialog.Builder(RemoteConsoleActivity.this);
                                         builder.setTitle(R.string.remoteconsole_warning_title);
                                         builder.setMessage(R.string.remoteconsole_warning_reset);
					
                                         builder.setPositiveButton(R.string.remoteconsole_ok,new  DialogInterface.OnClickListener(){
                                             public void onClick(DialogInterface dialog, int which){
                                                m_cmdsession.SendCmdPowerSwitch(m_cmdsession.POWER_RESET);
                                             }
                                         });
                                         builder.setNegativeButton(R.string.remoteconsole_cancel, new DialogInterface.OnClickListener(){
                                             public void onClick(DialogInterface dialog, int which){
                                                 
                                             }
                                         });
                                         Dialog d=builder.create();
                                         d.show();
                                         break;
                                      }
                                      
                                     default:
                                         break;
                                 }
                             }
                         });     
                        // show() creates and displays the dialog in one call.
                        builder.show();       
                    }      
                }
            });	
            
        }
	
	/**
	 * Changes the view and m_menuVisible together; GONE, unlike INVISIBLE, makes the menu take no
	 * layout space.
	 */
	public void setMenuVisible(boolean menuVisible)
        {
            if (menuVisible == false)
            {
                m_bottommenu.setVisibility(View.GONE);
                m_menuVisible=false;
            }
            else
            {
                m_bottommenu.setVisibility(View.VISIBLE);
                m_menuVisible=true;
            }
        }    
	
	/**
	 * Sets the status text; the MESSAGE, POST_CODE and MESSAGE_CLEAR messages all end here.
	 */
	public void changeInformation(String info)
        {
            m_textViewMessage.setText(info);
        }
	
	/**
	 * TextView.setText(int) looks up the resource itself; mHandler's MESSAGE_BY_ID case resolves
	 * the id with getString and calls the String overload instead.
	 */
	public void changeInformation(int resid)
        {
            m_textViewMessage.setText(resid);
        }
	    
	/**
	 * On narrow displays setText still runs with an empty string, so any earlier message is
	 * cleared rather than left in place.
	 */
	public void changeVideoMessage(String info)
        {
            String shown = "";
            if (!m_isOmitMessage)
            	shown = info;
            m_textViewInfo.setText(shown);
        }
	
	/**
	 * ENC messages reach this method and leave the screen unchanged.
	 */
	public void changeEncryptState(int state)
        {
        }		
	
	/**
	 * Example: 0 shows the green image, 1 yellow and 2 red; any other value, such as 3, keeps the
	 * current image.
	 */
	public void changeLEDState(int state)
        {
            if (0 == state) /* OK */
            {
                m_buttonLED.setBackgroundResource(R.drawable.ledgreen);
            }
            else if (1 == state) /* warning */ 
            {
                m_buttonLED.setBackgroundResource(R.drawable.ledyellow);
            }
            else if (2 == state) /* failure */
            {
                m_buttonLED.setBackgroundResource(R.drawable.ledred);
            }
        }
	
	/**
	 * 0 shows the power-off image and 1 the power-on image; any other value keeps the current one.
	 */
	public void changePowerState(int state)
        {
            if (0 == state) /* power off */
            {
                m_buttonPower.setBackgroundResource(R.drawable.poweroff);
            }
            else if (1 == state) /* power on */ 
            {
                m_buttonPower.setBackgroundResource(R.drawable.poweron);
            }
        }
	
	/**
	 * Shows the text from a SHARE message in a dialog whose only button dismisses it; nothing is
	 * sent back to the session.
	 */
	public void NotifyShare(String msg)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(RemoteConsoleActivity.this);
            builder.setMessage(msg);
            builder.setNegativeButton(R.string.errordialog_cancel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    
                }
            });
            Dialog d=builder.create();
            d.show();
            DebugLog.LogD("DEBUG", "NotifyShare: " + msg);
        }	

    @Override
    public void onConfigurationChanged(Configuration newConfig){
    	super.onConfigurationChanged(newConfig);
    	DebugLog.LogD( "DEBUG", "onConfigurationChanged");
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        DebugLog.LogD("Debug: ", "width pixels: "+dm.widthPixels);
    	if( dm.widthPixels < 481)
        {
        	m_textViewInfo.setVisibility(View.GONE);
        }
        else
        {
        	m_textViewInfo.setVisibility(View.VISIBLE);
        }
        
    	if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
    			|| newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		keyboard.Reload();
    		if(SPAKeyboard.ShowKeyboard == true){
	    		keyboard.OpenKeyboard();
	    		m_bottommenu.setVisibility(View.GONE);
    		}
    		else
		{
			keyboard.CloseKeyboard();			
			m_bottommenu.setVisibility(View.VISIBLE);
		}
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean result = true;
    	// Only the first event of a back press (repeat count 0) is handled here, and it is always
    	// consumed. Repeats from a held key and all other keys go to super. With the keyboard
    	// shown, back closes it and restores the menu; otherwise it asks the same disconnect
    	// question as the Close button.
    	if (KeyEvent.KEYCODE_BACK == keyCode 
    			&&  event.getRepeatCount() == 0)
    	{
    		if(SPAKeyboard.ShowKeyboard == true){
    			keyboard.CloseKeyboard();
    			m_bottommenu.setVisibility(View.VISIBLE);
    		}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(RemoteConsoleActivity.this);
	            builder.setMessage(R.string.remoteconsole_disconnect);
	            builder.setPositiveButton(R.string.remoteconsole_ok,new  DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which){
	                    m_isCloseiLO = true;
	                    m_videoview.stop();
	                    if (WebiLOLoginActivity.CheckWebUICloseState(RemoteConsoleActivity.this) == false){
								WebiLOLoginActivity.m_Close_WebUI = true;
								WebiLOLoginActivity.KillWebUI(RemoteConsoleActivity.this);
						}
	                    finish();
	                }
	            });
		            builder.setNegativeButton(R.string.remoteconsole_cancel, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){

					}
				});
		            Dialog d = builder.create();
		            d.show();
    		}
    	}else{
    		result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }
   
    /**
     * Ends the console for a result code. It marks the session as closing, logs out with the
     * LoginAndLogout singleton's key and shuts the WebUI if it is still open. It then branches on
     * the code and always finishes.
     */
    public void closeActivity(int result)
    {
    	m_isCloseiLO = true;
        /** Log out from iLO */
        LoginAndLogout logout = LoginAndLogout.getInstance();
        logout.logoutFunc(m_webiLOIP, logout.sessionKey);
    	DebugLog.LogD("DEBUG", "State machine result1: "+result);
    	if( WebiLOLoginActivity.CheckWebUICloseState(RemoteConsoleActivity.this) == false)
	{
		WebiLOLoginActivity.m_Close_WebUI = true;
		WebiLOLoginActivity.KillWebUI(RemoteConsoleActivity.this);
	}
    	if(21 == result )
    	{
    		// FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to
    		// LoginCredentialActivity, so its result goes to whoever started this activity; no
    		// result is set here. All extras of the launching intent are copied, and ErrorResult
    		// is added as a String message, while the other branches put an int.
    		Intent intent = new Intent(RemoteConsoleActivity.this,
                    LoginCredentialActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		intent.putExtras(getIntent());
		intent.putExtra("ErrorResult", getString(R.string.errordialog_message21));
		startActivity(intent);
    	}
    	else if( 22 == result ) /** Started remote console session has been acquired.*/
    	{
		Intent intent = new Intent();
		// The message text comes from the video view's state machine and is returned under
		// ErrorString, together with ErrorResult 22.
		intent.putExtra("ErrorString", m_videoview.getStateMachineInstance().getAcquiredMsg());
		intent.putExtra("ErrorResult", 22);
		setResult(SelectiLOActivity.RESULT_ERROR, intent);
    	}
    	else
    	{
    		Intent intent = new Intent();
    		// Any other code is returned unchanged; for example, 5 arrives as ErrorResult 5 with
    		// RESULT_ERROR.
    		intent.putExtra("ErrorResult", result);
		setResult(SelectiLOActivity.RESULT_ERROR, intent);
    	}
	finish();
    }

	/**
	 * The Handler binds to the looper of the thread that constructs the activity, so messages sent
	 * from other threads run there and may update views. Each known what code calls one update
	 * method, and unknown codes are only logged. The DISPLAY, MESSAGE and SHARE cases call
	 * toString on obj, so obj must be non-null for them.
	 */
	public Handler mHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) {
		DebugLog.LogD("RemoteConsoleActivity", "handleMessage: "+msg);
		switch (msg.what)
		{
		case DISPLAY:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: DISPLAY:"+msg.obj);
		    changeVideoMessage(msg.obj.toString());
		    break;
		case ENC:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: ENC:"+msg.arg1);
		    changeEncryptState(msg.arg1);
		    break;
		case MESSAGE:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: MESSAGE:"+msg.obj);
		    changeInformation(msg.obj.toString());
		    break;
		case HEALTH:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: HEALTH:"+msg.arg1);
		    changeLEDState(msg.arg1);
		    break;
		case POWER:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: POWER:"+msg.arg1);
		    changePowerState(msg.arg1);
		    break;
		case SHARE:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: SHARE:"+msg.obj);
		    NotifyShare(msg.obj.toString());
		    break;
		case POST_CODE:
		    // Keeps the low 16 bits of arg1 as four zero-padded lowercase hex digits. Example:
		    // 0x3A gives "003a" and 0x12345 gives "2345", shown after the StatusBar_POST_CODE text
		    // and a space.
		    DebugLog.LogD("RemoteConsoleActivity", String.format("handleMessage: POST_CODE: %04x", msg.arg1&0xFFFF));
		    changeInformation(String.format("%s %04x",getString(R.string.StatusBar_POST_CODE),msg.arg1&0xFFFF));
		    break;
		case DISPLAY_ID:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: DISPLAY_ID:"+msg.arg1);
		    // arg1 must be a valid string resource id; getString throws
		    // Resources.NotFoundException for an unknown one.
		    changeVideoMessage(getString(msg.arg1));
		    break;
		case MESSAGE_BY_ID:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: MESSAGE_BY_ID:"+msg.arg1);
		    changeInformation(getString(msg.arg1));
		    break;
		case MESSAGE_CLEAR:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: MESSAGE_CLEAR");
		    // An empty string clears the status text through the same path as ordinary messages.
		    changeInformation("");
		    break;
		default:
		    DebugLog.LogD("RemoteConsoleActivity", "handleMessage: Unrecognized message "+msg.what);
		    break;
		}
	    }
	};

}
