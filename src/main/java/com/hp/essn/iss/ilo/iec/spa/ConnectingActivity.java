/*
 * Shows progress while logging in to an iLO and starting a remote console session, then hands off
 * to RemoteConsoleActivity or returns to a credential or selection screen. onCreate runs
 * LoginAndLogout.loginFunc on an AsyncTask. On success it records the connection and posts
 * SM_START, so that mHandler starts the singleton StateMachine with this activity as listener. The
 * state machine reports through notifyState, which moves the progress bar via NEXT and posts STOP
 * on state 3, and through notifyStop, which logs out and routes by error code. Login failure or
 * cancellation also posts STOP, and all UI changes go through mHandler.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class ConnectingActivity extends Activity implements StateMachineListener {

    /**
     * Message codes for mHandler.
     */
    private final static int STOP = 0x10000;
    private final static int NEXT = 0x10001;
    private final static int SM_START = 0x10002;
    /**
     * Set to this activity in onCreate; it is both the listener handed to StateMachine and the
     * monitor that waitDialog synchronizes and waits on.
     */
    private StateMachineListener smListener = null;
    private boolean is_login = false;
    private ProgressBar m_progressbar;
    private TextView m_textViewInfo;
    private String m_ip;
    private String m_username;
    private String m_password;
    private String m_cookieData;
    private String m_sessionkey;
    private String m_currentTab;
    private int m_errorCode;
    private AsyncTask<String, Object, Boolean> loginAsync;
    /**
     * While true, waitDialog blocks on smListener's monitor until something notifies it.
     */
    private boolean is_return = false;
    /**
     * Progress value out of 100 that the next NEXT message shows.
     */
    private int m_count = 0;
    private boolean m_loginResult = false;
    /**
     * Set when STOP is handled, so NEXT messages that arrive later can no longer change the
     * progress bar or text.
     */
    private boolean m_stopped = false;

    /**
     * Created on the activity's thread, so it binds to the main looper and every case below runs
     * on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEXT:
                    if (!m_stopped) {
                        //更新UI
                        m_progressbar.setProgress(m_count);
                        // Example: state 1 sets 50, which shows the SSL text; state 2 sets 90,
                        // which shows the video text. A value of exactly 80, or 20 and below,
                        // leaves the text unchanged.
                        if (m_count > 20 && m_count < 80)
                            m_textViewInfo.setText(R.string.Connecting_ssl);
                        else if (m_count > 80)
                            m_textViewInfo.setText(R.string.Connecting_start_video);
                    }
                    break;
                case STOP:
                    m_stopped = true;

                    if (m_loginResult) {
                        WebiLOLoginActivity.InitWebUI(ConnectingActivity.this);
                        //进入主界面
                        byte[] key = m_sessionkey.getBytes();
                        Intent intent = new Intent(ConnectingActivity.this, RemoteConsoleActivity.class);
                        // FLAG_ACTIVITY_FORWARD_RESULT makes the console's result go to whoever
                        // started this activity, which can finish right after.
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        intent.putExtra("auth_token", m_cookieData);
                        intent.putExtra("session_key", key);
                        intent.putExtra("str_session_key", m_sessionkey);
                        intent.putExtra("currentTab", m_currentTab);
                        intent.putExtra("ip", m_ip);
                        intent.putExtra("username", m_username);
                        intent.putExtra("password", m_password);
                        startActivity(intent);
                        ConnectingActivity.this.finish();
                    } else {
                        // Both codes open the credential screen with the original extras and the
                        // message for 202, even when the code was 207.
                        if (m_errorCode == 207
                                || m_errorCode == 202) {
                            //启动输入密码界面
                            Intent intent = new Intent(ConnectingActivity.this, LoginCredentialActivity.class);
                            intent.putExtras(getIntent());
                            intent.putExtra("ErrorResult", getString(R.string.errordialog_message202));
                            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                            ConnectingActivity.this.finish();
                        } else {
                            showErrorDialog(m_errorCode);
                        }
                    }
                    break;
                case SM_START:
                    DebugLog.LogD("ConnectingActivity", "Before create state machine.");
                    // StateMachine is a shared singleton and is started only while halted. A later
                    // SM_START while it runs keeps its earlier parameters and listener.
                    StateMachine sm = StateMachine.instance();
                    if (sm.isHalt()) {
                        DebugLog.LogD("ConnectingActivity", "Creating state machine.");
                        sm.setParam(m_ip, m_cookieData, m_sessionkey);
                        sm.setSMListener(smListener);
                        sm.start();
                    } else {
                        DebugLog.LogD("ConnectingActivity", "State machine already exists.");
                    }
            }
        }
    };

    /**
     * Does nothing when is_return is false. Otherwise it holds the caller until smListener is
     * notified, and any exception from the wait is only logged.
     */
    private void waitDialog() {
        synchronized (smListener) {
            if (is_return) {
                try {
                    DebugLog.LogD("ConnectingActivity", "Before wait.");
                    smListener.wait();
                    DebugLog.LogD("ConnectingActivity", "After wait.");
                } catch (Exception ex) {
                    DebugLog.LogD("ConnectingActivity", "Wait exception.");
                }
            }
        }
    }

    @Override
    public int notifyStop(int error) {
        DebugLog.LogD("notifyStop", "notifyStop");
        waitDialog();

        LoginAndLogout logout = LoginAndLogout.getInstance();
        boolean loggedOut = logout.logoutFunc(m_ip, m_sessionkey);
        DebugLog.LogD("DEBUG", "logout result: " + loggedOut + "; State machine result: " + error);

        if (21 == error) {
            Intent intent = new Intent(ConnectingActivity.this, LoginCredentialActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("username", m_username);
            intent.putExtra("ErrorResult", getString(R.string.errordialog_message21));
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            ConnectingActivity.this.finish();
        } else {
            Intent intent = new Intent(ConnectingActivity.this, SelectiLOActivity.class);
            intent.putExtra("ErrorResult", error);
            setResult(SelectiLOActivity.RESULT_ERROR, intent);
            finish();
        }
        return 0;
    }

    @Override
    public int notifyState(int state) {
        DebugLog.LogD("notifyState", "notifyState");
        switch (state) {
            case 1: {
                m_count = 50;
                mHandler.sendEmptyMessage(NEXT);
                break;
            }
            case 2: {
                m_count = 90;
                mHandler.sendEmptyMessage(NEXT);
                break;
            }
            case 3: {
                // wait off the calling thread, then finish connecting
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog();
                        mHandler.sendEmptyMessage(STOP);
                    }
                });
                break;
            }
            case 4:
                can_exit = true;
                break;
            default:
                break;
        }
        return 0;
    }

    @Override
    public int refreshVideo(boolean sc) {
        return 0;
    }

    @Override
    public FileInputStream openStreamFile(String sFile) {
        FileInputStream fr;
        try {
            fr = openFileInput(sFile);
        } catch (Exception e) {
            DebugLog.LogD("openStreamFile", "Can't find file " + sFile);
            fr = null;
        }
        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else, so smListener is non-null before waitDialog or the state
        // machine can use it.
        smListener = this;
        super.onCreate(savedInstanceState);

        //去标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.connecting);

        m_progressbar = (ProgressBar) findViewById(R.id.progressbar_connect);
        m_progressbar.setVisibility(View.VISIBLE);
        m_progressbar.setMax(100);
        // The bar starts at 10 of 100 before any login result.
        m_progressbar.setProgress(10);

        m_textViewInfo = (TextView) findViewById(R.id.textview_connecting_info);

        //接收参数
        m_ip = getIntent().getStringExtra("ip");
        m_username = getIntent().getStringExtra("username");
        m_password = getIntent().getStringExtra("password");
        m_currentTab = getIntent().getStringExtra("currentTab");
        final LoginAndLogout login = LoginAndLogout.getInstance();
        DebugLog.LogD("DEBUG", "ip: " + m_ip);
        DebugLog.LogD("DEBUG", "username: " + m_username);
        DebugLog.LogD("DEBUG", "password: ***");
        //启动login的AsyncTask
        loginAsync = new AsyncTask<String, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(String... param) {
                // Runs on a background thread; the result is also written to m_loginResult, and
                // onPostExecute assigns it again on the UI thread.
                m_loginResult = login.loginFunc(m_ip, m_username, m_password);
                return m_loginResult;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                m_loginResult = result;
                // The session key and cookie are read from the LoginAndLogout singleton after
                // loginFunc has set them.
                m_sessionkey = login.sessionKey;
                m_cookieData = login.cookieData;

                DebugLog.LogD("ConnectingActivity", "keysession: ***");
                DebugLog.LogD("ConnectingActivity", "auth_token data: ***");
                Message msg = Message.obtain();
                if (!m_loginResult) {
                    m_errorCode = login.ErrorCode;
                    DebugLog.LogD("ConnectingActivity", "Result: Fail; " + m_errorCode);
                    msg.what = STOP;
                } else {
                    DebugLog.LogD("ConnectingActivity", "Login success");

                    //save to database
                    saveRecord();

                    // The value 30 is not shown yet, because no NEXT is posted here; the next
                    // state update overwrites it.
                    m_count = 30;
                    is_login = true;

                    msg.what = SM_START;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            protected void onCancelled(Boolean result) {
                m_errorCode = login.ErrorCode;
                m_loginResult = false; // a cancelled login opens no console, whatever it got
                DebugLog.LogD("ConnectingActivity", "loginAsync Result: Cancelled; " + m_errorCode);
                mHandler.sendEmptyMessage(STOP);
            }
        };
        // The parameters are ignored, since doInBackground reads the fields directly.
        loginAsync.execute(m_ip, m_username, m_password);
    }

    /**
     * Encrypts the credentials, or stores empty strings if encryption throws, and writes a history
     * row for the address. Deleting first keeps one history row per address. Example: after the
     * insert there are 101 rows, so the last row of selectHistory's cursor is deleted by its
     * column 0 id, leaving 100.
     */
    private void saveRecord() {
        String username = "";
        String password = "";
        try {
            username = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, m_username);
            password = SimpleEncrypt.encrypt(SimpleEncrypt.SEED, m_password);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Map<String, String> contents = new HashMap<>();
        contents.put("ip", m_ip);
        contents.put("username", username);
        contents.put("password", password);
        contents.put("isfirstcreate", "NO");
        contents.put("isconnected", "YES");

        DatabaseiLOs db = new DatabaseiLOs(ConnectingActivity.this);
        //先删除，确保只留下最新一条记录
        db.deleteHistory(m_ip);
        //添加【历史列表】
        db.insertHistory(contents);
        // limit to 100 of the history
        Cursor cs = db.selectHistory();
        if (cs.getCount() > 100) {
            cs.moveToLast();
            int oldestId = cs.getInt(0);
            db.deleteHistory(oldestId);
        }
        cs.close();
        // A connection started from the History tab only touches the history table. Otherwise the
        // saved entry keyed by the address is also updated, with isconnected set to "YES".
        if (!m_currentTab.equals("History"))
            db.update(m_ip, contents);
        db.close();
    }

    public void onConfigurationChanged() {
        DebugLog.LogD("DEBUG", "onConfigurationChanged");
    }

    private boolean can_exit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the login task with interruption and always consumes the key. After
        // cancellation onCancelled posts STOP, which leads to the credential screen or the error
        // dialog. If the task has already finished, cancel has no effect and Back does nothing.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            if (null != loginAsync)
                loginAsync.cancel(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps error 21 and errors 201 to 210 to their string resources; any other code shows "Unknown
     * error " plus the code, for example "Unknown error 999".
     */
    private void showErrorDialog(int error) {
        String message;
        switch (error) {
            case 21:
                message = getString(R.string.errordialog_message21);
                errorDialog(message);
                break;
            case 201:
                message = getString(R.string.errordialog_message201);
                errorDialog(message);
                break;
            case 202:
                message = getString(R.string.errordialog_message202);
                errorDialog(message);
                break;
            case 203:
                message = getString(R.string.errordialog_message203);
                errorDialog(message);
                break;
            case 204:
                message = getString(R.string.errordialog_message204);
                errorDialog(message);
                break;
            case 205:
                message = getString(R.string.errordialog_message205);
                errorDialog(message);
                break;
            case 206:
                message = getString(R.string.errordialog_message206);
                errorDialog(message);
                break;
            case 207:
                message = getString(R.string.errordialog_message207);
                errorDialog(message);
                break;
            case 208:
                message = getString(R.string.errordialog_message208);
                errorDialog(message);
                break;
            case 209:
                message = getString(R.string.errordialog_message209);
                errorDialog(message);
                break;
            case 210:
                message = getString(R.string.errordialog_message210);
                errorDialog(message);
                break;
            default:
                message = "Unknown error " + error;
                errorDialog(message);
                break;
        }
    }

    /**
     * Both the button and dismissing the dialog, for example with Back, finish the activity
     * without calling setResult, so the caller receives RESULT_CANCELED.
     */
    private void errorDialog(String message) {
        AlertDialog.Builder builderError = new AlertDialog.Builder(
                ConnectingActivity.this);
        builderError.setTitle(R.string.errordialog_title);
        builderError.setMessage(message);
        builderError.setNegativeButton(R.string.errordialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectingActivity.this.finish();
                    }
                });
        builderError.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ConnectingActivity.this.finish();
            }
        });
        builderError.create().show();
    }

}
