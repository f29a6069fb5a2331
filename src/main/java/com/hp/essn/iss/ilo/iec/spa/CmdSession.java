/*
 * Runs a background thread that opens the command channel to the host through Communication,
 * reports the result to the StateMachine, then loops reading encrypted 12-byte headers and their
 * payloads. Power, health, POST code, acquire and share notifications are turned into Handler
 * messages for RemoteConsoleActivity. Virtual media requests from other threads are only recorded
 * in fields; the listen loop sends them after the next packet arrives. The connected flag gates
 * that loop, and Destroy clears it, joins the thread and closes the socket. Status messages are
 * posted only once SetRemote has supplied the activity.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.os.Message;

import java.util.Arrays;

public class CmdSession extends Thread {
	Communication cmdsocket = new Communication();
	public boolean connected = false;
	public final int POWER_PULSE = 0;
	public final int POWER_HOLD = 1;
	public final int POWER_CYCLE = 2;
	public final int POWER_RESET = 3;
	public RemoteConsoleActivity remote;
	public int status_power = -1;
	public int status_encrypt = -1;
	public int status_health = -1;
	/**
	 * Pending virtual media request: -1 for none, 0 for connect, 1 for disconnect. ConnectUrl and
	 * DisconnectUrl set it, and the listen loop consumes it and resets it to -1.
	 */
	private int virtualmedia_cmd = -1;
	private String virtualmedia_url = "";
	private boolean virtualmedia_cdrom = true;
	private boolean urlDVDConnected = false;
	private boolean urlFloppyConnected = false;
	private boolean SetCipher = false;
	private boolean SetDisplay = false;
	private StateMachine st;

	public CmdSession(StateMachine st1) {
		st = st1;
	}
	public void SetRemote(RemoteConsoleActivity remoteact) {
		remote = remoteact;
	}

	public void run() {

		// Connect first, then request the COMMAND channel. On success StartListen blocks this
		// thread until the loop ends.
		cmdsocket.connectFunc(st.host, st.info.Rc_Port);
		if (cmdsocket.RequestConnection(st.info, Communication.Channel.COMMAND) == Communication.Result.RES_SUCCESS) {
			DebugLog.LogD("DEBUG", "cmd session ok\n");
			connected = true;
			st.NotifyCmdConnected(true);
			StartListen();
		} else {
			st.NotifyCmdConnected(false);
		}
	}

	/*
	 * Reads 12-byte command headers (cmd at byte 0, size at byte 4, flags at
	 * byte 10) followed by their data, and dispatches on the command type.
	 */
	private void StartListen() {
		byte[] header = new byte[12];
		byte[] rd_byte = new byte[1];
		byte[] pkt = new byte[128];
		try {

			int cmd;
			int size;
			short flag;
			while (connected) {
				int hdr_rd_count = 0;
				int rd_count = 0;
				// The header is read one byte at a time, and any readFunc result other than 1 is
				// retried. Checking connected on each pass lets Destroy stop a half-read header.
				while (hdr_rd_count < 12) {
					if (!connected)
						return;
					if (cmdsocket != null) {
						rd_count = cmdsocket.readFunc(rd_byte, 1);
					}
					if (rd_count == 1)
						header[hdr_rd_count++] = rd_byte[0];
				}
				// Decryption runs only once all 12 header bytes are in, over the whole header at
				// once.
				cmdsocket.DecryptBuffer(header, hdr_rd_count);
				cmd = header[0];
				// Only the single signed byte at offset 4 is taken. A size of 200 arrives as
				// (byte)200 = -56, which the clamp below turns into rd_len 0.
				size = header[4];
				flag = (short) header[10];
				// Zeroing first means any byte not read this time reads as 0. So a command with no
				// payload gives pkt[0] == 0.
				Arrays.fill(pkt, (byte) 0);
				// Clamps the read to 0..128, so it never overruns pkt and a negative size reads
				// nothing.
				int rd_len = Math.max(0, Math.min(size, pkt.length));
				if (rd_len > 0)
					rd_count = cmdsocket.readFunc(pkt, rd_len);
				else
					rd_count = 0;
				cmdsocket.DecryptBuffer(pkt, rd_count);
				// A queued connect or disconnect goes out here, so it waits until some packet
				// arrives from the host.
				switch (virtualmedia_cmd) {
				case 0:
					SendCmdConnectUrl();
					break;
				case 1:
					SendCmdDisconnectUrl();
					break;
				default:
					break;
				}

				switch (cmd) {
				case 2: {
					break;
				}
				case 3: { // power status

					// A wrong size is only logged, and pkt[0] is still used as the status.
					if (size != 1) {
						DebugLog.LogD("DEBUG", "Invalid size for cmd: " + cmd
								+ " size:" + size);
					}

					SetStatusPower(pkt[0]);
					break;
				}
				case 4: { // health status

					if (size != 1) {
						DebugLog.LogD("DEBUG", "Invalid size for cmd: " + cmd
								+ " size:" + size);
					}
					SetStatusHealth(pkt[0]);
					break;
				}
				case 5: { // post code

					// The POST code is little-endian: pkt[0]=0x34 and pkt[1]=0x12 give 0x1234 =
					// 4660. If only one byte was read, pkt[1] is 0 from the fill.
					if (rd_count > 0)
						SetPostCode(((pkt[1] & 0xFF) << 8) | (pkt[0] & 0xFF));
					break;
				}
				case 6: { // session acquired by another user
					DebugLog.LogD("DEBUG", "Seized command notification\n");
					// The acquiring user's details come in a further 128-byte block read after the
					// header's payload. Its first part holds the user and the part from offset 64
					// holds the address.
					rd_count = cmdsocket.readFunc(pkt, 128);
					cmdsocket.DecryptBuffer(pkt, rd_count);
					DebugLog.LogD("DEBUG", "Data rcvd for acquire " + pkt
							+ "rd count " + rd_count);
					if (rd_count > 0) {
						String info = new String(pkt);
						DebugLog.LogD("DEBUG", "Packet " + info);
						String szuser = info.substring(0, 63).trim();
						String szaddress = info.substring(64, 127).trim();
						if (szuser.length() <= 0)
							szuser = "UNKNOWN";
						if (szaddress.length() <= 0)
							szaddress = "UNKNOWN";
						String infomsg = RemoteConsoleActivity.USER + " "
								+ szuser + " "
								+ RemoteConsoleActivity.ATNETADDR + " "
								+ szaddress + " "
								+ RemoteConsoleActivity.ACQUIRED_QUIT;
						DebugLog.LogD("DEBUG", infomsg);
						// Replies with the "true" code (4), then passes the text to the
						// StateMachine's acquire handling.
						sendBool(true);
						st.AcquiredHandle(infomsg);
					} else {
						DebugLog.LogD("DEBUG", "Invalid acquire info");
					}
					break;
				}
				case 8: {

					DebugLog.LogD("DEBUG", "Playback not supported now.\n");
					break;
				}
				case 9: { // share request, always denied
					DebugLog.LogD("DEBUG", "get share command");
					// The share request's details are read the same way as for acquire, but the
					// reply is always false (code 3). The UI is only told of the denial.
					rd_count = cmdsocket.readFunc(pkt, 128);
					cmdsocket.DecryptBuffer(pkt, rd_count);
					String shuser = "UNKNOWN";
					String shaddress = "UNKNOWN";
					if (rd_count > 0) {
						String info = new String(pkt);
						DebugLog.LogD("DEBUG", "Pakcet " + info);
						shuser = info.substring(0, 63).trim();
						shaddress = info.substring(64, 127).trim();
						if (shuser.length() <= 0)
							shuser = "UNKNOWN";
						if (shaddress.length() <= 0)
							shaddress = "UNKNOWN";
					} else {
						DebugLog.LogD("DEBUG", "Invalid acquire info");
					}
					sendBool(false);
					String sharestring = RemoteConsoleActivity.USER + " "
							+ shuser + " " + RemoteConsoleActivity.ATNETADDR
							+ " " + shaddress + " "
							+ RemoteConsoleActivity.Share_DENY;
					ShareHandle(sharestring);
					break;
				}
				case 7: {
					DebugLog.LogD("DEBUG", "Ack notification\n");
					break;
				}
				case 10: {

					DebugLog.LogD("DEBUG",
							"Firmware upgrade in progress notification\n");
					break;
				}
				case 11: { // unauthorized operation

					String reason;
					// The flag comes from header byte 10 and picks which operation was refused.
					switch (flag) {
					case 4:
						reason = " for virtual power switch operations";
						break;
					case 2:
						reason = " for remote console";
						break;
					case 3:
						reason = " for virtual media";
						break;
					default:
						reason = "{0x" + flag + "}";
						break;
					}

					DebugLog.LogD("DEBUG", "Un authorized action performed:"
							+ reason);
					break;
				}
				default: {
					DebugLog.LogD("DEBUG", "cmd : Unknown command: " + cmd);
				}
				}
			} // while
		} catch (Exception ex) {
			// Any exception ends the loop and the thread returns. Nothing here clears connected or
			// reconnects.
			DebugLog.LogD("DEBUG", "CMD exception: " + ex.toString());
		}

	}

	public void SetStatusPower(int status) {
		if (remote != null && connected) {
			// Case 0 has no break, so a reset clears the screen, shows No Video and falls into
			// case 1's break. Status 1 leaves the display alone, and any other value shows No
			// Video.
			switch (status) {
			case 0:// ilo_status_reset
			{
				st.ClearScreen();
				SetStatusDisplay( R.string.StatusBar_NoVideo);
			}
			case 1:// ilo_status_on
			{
	
			}
				break;
			default: {
				SetStatusDisplay( R.string.StatusBar_NoVideo);
			}
			}
			// A POWER message is posted only when the status changes. Because status_power starts
			// at -1, the first report with any other value is always posted.
			if ( status != status_power) {
				if(remote == null)
					return;
				status_power = status;
				Message handle_msg = Message.obtain();
				handle_msg.what = RemoteConsoleActivity.POWER;
				handle_msg.arg1 = status;
				remote.mHandler.sendMessage(handle_msg);
			}
			DebugLog.LogD("DEBUG", "cmd : changePowerState: " + status);
		}
	}

	public void SetStatusEnc(boolean enc) {

		if (remote == null) {
			DebugLog.LogD("DEBUG", "cmd session SetStatusEnc remote == null\n");
		} else {
			SetCipher = true;
			if (enc)
				status_encrypt = 1;
			else
				status_encrypt = 0;
			// An ENC message is posted on every call, with 1 for encrypted and 0 otherwise, unlike
			// power and health which post only on change.
			Message handle_msg = Message.obtain();
			handle_msg.what = RemoteConsoleActivity.ENC;
			handle_msg.arg1 = status_encrypt;
			remote.mHandler.sendMessage(handle_msg);
			DebugLog.LogD("DEBUG", "cmd : changeEncryptState: " + enc);
		}
	}

	/**
	 * Removing MESSAGE_CLEAR before posting it again keeps a single pending dismiss, so the bar closes 10
	 * s after the latest message.
	 */
	public void SetStatusMsg(int msgid, boolean btraffic) {
		if (remote != null)
		{
			Message handle_msg = Message.obtain();
			handle_msg.what = RemoteConsoleActivity.MESSAGE_BY_ID;
			handle_msg.arg1 = msgid;
			remote.mHandler.sendMessage(handle_msg);
			// dismiss the status bar after 10 seconds
			remote.mHandler.removeMessages(RemoteConsoleActivity.MESSAGE_CLEAR);
			remote.mHandler.sendEmptyMessageDelayed(RemoteConsoleActivity.MESSAGE_CLEAR,10000);
		}
	}
	
	public void SetStatusMsg(String msg, boolean btraffic) {
		if (remote != null)
		{
			Message handle_msg = Message.obtain();
			handle_msg.what = RemoteConsoleActivity.MESSAGE;
			handle_msg.obj = msg;
			remote.mHandler.sendMessage(handle_msg);
			// dismiss the status bar after 10 seconds
			remote.mHandler.removeMessages(RemoteConsoleActivity.MESSAGE_CLEAR);
			remote.mHandler.sendEmptyMessageDelayed(RemoteConsoleActivity.MESSAGE_CLEAR,10000);
		}
	}
	

	/**
	 * Reply to an acquire or share prompt: 4 bytes with 4 for yes or 3 for no in byte 0, the rest
	 * zero.
	 */
	public void sendBool(boolean response) {
		byte[] cmd = new byte[4];
		if (response)
			cmd[0] = 4;
		else
			cmd[0] = 3;
		cmd[1] = 0;
		cmd[2] = 0;
		cmd[3] = 0;

		transmitb(cmd, cmd.length);
	}

	/**
	 * Synchronized on this object, so two transmitb callers cannot interleave their bytes. Other
	 * sendFunc calls in this class bypass it.
	 */
	public synchronized void transmitb(byte[] bytes, int length) {
		cmdsocket.sendFunc(bytes, length);
	}

	public void SetStatusDisplay(int msgid) {
		if (remote == null) {
			DebugLog.LogD("DEBUG",
					"cmd session SetStatusDisplay remote == null\n");
		} else {
			SetDisplay = true;
			Message handle_msg = Message.obtain();
			handle_msg.what = RemoteConsoleActivity.DISPLAY_ID;

			handle_msg.arg1 = msgid;
			remote.mHandler.sendMessage(handle_msg);

			DebugLog.LogD("DEBUG", "cmd : changeDisplay: " + msgid);
		}
	}
	public void SetStatusDisplay(String msg) {
		if (remote == null) {
			DebugLog.LogD("DEBUG",
					"cmd session SetStatusDisplay remote == null\n");
		} else {
			SetDisplay = true;
			Message handle_msg = Message.obtain();
			handle_msg.what = RemoteConsoleActivity.DISPLAY;
			handle_msg.obj = msg;
			remote.mHandler.sendMessage(handle_msg);
			DebugLog.LogD("DEBUG", "cmd : changeDisplay: " + msg);
		}
	}	

	private void SetStatusHealth(int status) {

		// Like power, health is posted only when it differs from the last value, which starts at
		// -1.
		if (remote != null && connected) {
			if ( status != status_health) {
				status_health = status;
				Message handle_msg = Message.obtain();
				handle_msg.what = RemoteConsoleActivity.HEALTH;
				handle_msg.arg1 = status;
				remote.mHandler.sendMessage(handle_msg);
			}
			DebugLog.LogD("DEBUG", "cmd : changeHealth: " + status);
		}
	}

	/**
	 * Every POST code is posted, with no check for repeats.
	 */
	private void SetPostCode(int code) {

		if (remote != null && connected) {
			Message handle_msg = Message.obtain();
			handle_msg.what = RemoteConsoleActivity.POST_CODE;
			handle_msg.arg1 = code;
			remote.mHandler.sendMessage(handle_msg);
			DebugLog.LogD("DEBUG", "cmd : postCode: " + code);
		}
	}

	/**
	 * virtualmedia_cdrom is set to true whatever cdrom holds, so the request is always sent as
	 * CD-ROM.
	 */
	public void ConnectUrl(String url, boolean cdrom) {
		virtualmedia_cmd = 0;
		virtualmedia_url = url;
		virtualmedia_cdrom = true;
		DebugLog.LogD("DEBUG", "cmd : ConnectUrl: " + url);
	}

	/**
	 * Uses whatever virtualmedia_cdrom currently holds to choose the device when the request is
	 * sent.
	 */
	public void DisconnectUrl(boolean cdrom) {
		virtualmedia_cmd = 1;
		DebugLog.LogD("DEBUG", "cmd : DisConnectUrl: ");
	}

	private void SendCmdConnectUrl() {
		byte[] buffer = new byte[4];
		// The URL goes out in a fixed, zero-padded 256-byte block, so a longer one is cut at 256
		// bytes.
		byte[] destinationArray = new byte[256];
		buffer[1] = 0;
		// Byte 0 of the 4-byte command is 2 for CD-ROM or 1 for floppy.
		if (virtualmedia_cdrom)
			buffer[0] = 2;
		else
			buffer[0] = 1;
		if (connected) {
			cmdsocket.sendFunc(buffer, 4);
			// getBytes uses the platform default charset.
			byte[] bytes = virtualmedia_url.getBytes();
			System.arraycopy(bytes, 0, destinationArray, 0, Math.min(bytes.length, destinationArray.length));
			cmdsocket.sendFunc(destinationArray, 256);
			SetStatusMsg(remote.getString(R.string.StatusBar_MOUNTING_IMAGE_AT) + " " + virtualmedia_url, false);
			if (virtualmedia_cdrom)
				urlDVDConnected = true;
			else
				urlFloppyConnected = true;
		}
		// The request is cleared even when not connected, so a request made while disconnected is
		// dropped rather than retried.
		synchronized (cmdsocket) {
			virtualmedia_cmd = -1;
		}
	}

	private void SendCmdDisconnectUrl() {
		// Returning here leaves virtualmedia_cmd at 1, so the disconnect is tried again after each
		// packet until remote is set.
		if(remote == null)
			return;
		byte[] buffer = new byte[4];
		buffer[1] = 0;
		if (virtualmedia_cdrom) {
			// Codes are 6 to unmount the CD-ROM and 5 for the floppy. The local flag is cleared
			// even if nothing is sent.
			buffer[0] = 6;
			urlDVDConnected = false;
		} else {
			buffer[0] = 5;
			urlFloppyConnected = false;
		}
		if (connected) {
			cmdsocket.sendFunc(buffer, 4);
			SetStatusMsg( R.string.StatusBar_UNMOUNTING_IMAGE, false);
		}
		synchronized (cmdsocket) {
			virtualmedia_cmd = -1;
		}
	}

	public void SendCmdPowerSwitch(int option) {
		// Only POWER_PULSE..POWER_RESET (0..3) are accepted; anything else is ignored without
		// sending.
		if (option < POWER_PULSE || option > POWER_RESET)
			return;
		// Sets the static Communication flag before st.SendPower sends the command.
		Communication.SendPowerCommand = true;
		st.SendPower(option);
		DebugLog.LogD("DEBUG", "cmd : SendPowerSwitch: " + option);
		st.ClearScreen();
	}

	public String GetMachineType() {
		return st.info.machine_type;
	}

	public int GetSystemHealth() {
		return status_health;
	}

	public String GetServerName() {
		return st.info.server_name;
	}

	public String GetiLOVersion() {
		return st.info.ilo_version;
	}

	public void SeturlDVDConnected(boolean con) {
		urlDVDConnected = con;
	}

	public void SeturlFloppyConnected(boolean con) {
		urlFloppyConnected = con;
	}

	public boolean GeturlDVDConnected() {
		return urlDVDConnected;
	}

	public boolean GeturlFloppyConnected() {
		return urlFloppyConnected;
	}

	void Destroy() {
		try {
			DebugLog.LogD(this.getClass().getSimpleName(), "before destroy");
			try {
				// Clearing connected makes the listen loop return at its next check. join then
				// waits for this thread, so it can wait as long as a pending readFunc blocks.
				if (connected) {
					connected = false;
					DebugLog.LogD(this.getClass().getSimpleName(),
							"cmd Destroy,Before join.");
					this.join();
					DebugLog.LogD(this.getClass().getSimpleName(),
							"cmd Destroy,After join.");
				}
				if (cmdsocket != null) {
					DebugLog.LogD(this.getClass().getSimpleName(),
							"cmd: Destroy disconnectFunc");
					cmdsocket.disconnectFunc();
					// Nulling the socket means a second Destroy skips the disconnect.
					cmdsocket = null;
				}
			} catch (Throwable e) {
				DebugLog.LogD(this.getClass().getSimpleName(),
						"cmd::Destroy join()" + e.getMessage());
			}

			DebugLog.LogD(this.getClass().getSimpleName(),
					"cmd destory after");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void ShareHandle(String msg) {

		// The share text is shown only while connected and once an activity has been set.
		if (remote != null && connected) {
			Message handle_msg = Message.obtain();
			handle_msg.what = RemoteConsoleActivity.SHARE;
			handle_msg.obj = msg;
			remote.mHandler.sendMessage(handle_msg);
			DebugLog.LogD("DEBUG", "cmd : ShareHandle: " + msg);
		}
	}
}
