/*
 * Serves one connected sensor socket on its own thread. run() reads ISO-8859-1 lines, splits them
 * into '!'…'@' packets and answers with short acknowledgement packets. An ID packet fixes the
 * device's name, type and buffer sizes; data packets then put their hex values both into the
 * in-memory buffer DBuf and onto a per-device text file. Other threads read DBuf through pumpData,
 * which moves a read cursor forward by elapsed time, and DLock guards the buffer fields between
 * them. mActivity.WifiThreads, a socket-to-thread map, is also the shared lock for registration
 * and socket writes; a thread no longer mapped to its socket stops, and quit() ends the loop by
 * closing the socket.
 */
package com.symeren.rel4dmt_pri_pul;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;

class WifiSensorThread extends Thread {
	/**
	 * Pacing period in ms for pumpData; sendSafeDelay adds 10 ms to it, giving 100 ms.
	 */
	static final long pumpSafeDelay = 90L;
	
	/**
	 * Least gap in ms between consecutive writes made through send().
	 */
	private static final long sendMinDelay = 50L;
	private static final long sendSafeDelay = pumpSafeDelay + 10L;
	
	/**
	 * When true, calibration halts the data stream with DE and run() restarts it with DS once the
	 * acknowledgement arrives.
	 */
	static boolean ShouldStopMotionWhileCalibrating = true;
	
	/**
	 * The constructor replaces this with "_addr_port_" and an ID packet with the device name; it
	 * prefixes every log line and forms the data file name.
	 */
	String name = "000_000_0000";
	/**
	 * Index into MatchingNamePrefixes and MatchingDataHeads, chosen by the ID packet.
	 */
	int type = TYPE_NUL;
	int udid = -1;
	int batt = 10;

	static final int TYPE_MOT = 0;		// 9축만 보낼 때 
	static final int TYPE_EMG = 1;		// EMG 보낼 때 
	static final int TYPE_PUS = 2;
	static final int TYPE_PUL = 3;
	static final int TYPE_TRC = 4;
	static final int TYPE_NUL = -1;
	
	static final String ExtDirName = "MOTION3";
	/**
	 * Indexes line up with the TYPE_ constants: a name starting with the prefix at index i gets
	 * type i, and its data packets must carry the head at index i.
	 */
	private static final String[] MatchingNamePrefixes = { "SKM_MOT_", "SKM_EMG_", "SKM_PUS_", "SKM_PUL_", "SKM_TRC_" };
	private static final String[] MatchingDataHeads = { "MD", "ED", "HD", "LD", "TD" };
	
	/**
	 * Guards DBuf, DLen, DPos and DCut between run() and pumpData callers.
	 */
	final Object DLock = new Object();
	short[] DBuf;
	/**
	 * DLen counts values written, DPos is the pump's read position and DCut is how many of the
	 * newest values a trim keeps.
	 */
	int DLen, DPos, DCut;
	/**
	 * MinNumValues is the fewest values a data packet may carry; MaxNumValues sizes DBuf.
	 */
	int MinNumValues, MaxNumValues;
	
	private InputStream in;
	private OutputStream out;
	private BufferedReader br;
	private BufferedWriter bw;

	int UniqueId; 
	private static int UniqueIdGenerator = 0;
	
	int NumDataInRecentPacket, NumProcessedDataPackets;
	long RecentDataMs;
	/**
	 * Reset by each data packet, so a silent stream gets at most one resent acknowledgement.
	 */
	int NumReAcksAfterData;

	private Socket sock;
	String soAddr;
	int soPort;
	String GetAddrAndPort() { 
		return "(" + soAddr + ":" + soPort + ")";  
	}
	String GetSimpleName() { return name; }
	String GetComplexName() { return name + GetAddrAndPort(); }
	
	private MainActivity mActivity;
	private boolean loop = true;

	boolean IsDataRunning = false;
	boolean IsMotionCalibrating = false;		// ACK:CP를 받을때까지 수신을 시작하지 않음 

	private long PumpMs;
	/**
	 * Advances DPos by PktSize for each PktDelay elapsed since PumpMs, then copies PktSize values
	 * from DPos. Example: PumpMs 1000, now 1200, delay 90 gives two steps (PumpMs 1090, then 1180)
	 * and DPos moves two packets if the data allows. DBuf must already be allocated by an ID
	 * packet.
	 */
	void pumpDataEx(short[] TBuf, int TPos, int PktSize, long PktDelay) {
		synchronized (DLock) {
			long CurrMs = System.currentTimeMillis();
			// The first call only starts the clock and copies from the current DPos.
			if (PumpMs != 0) {
				while (CurrMs - PumpMs >= PktDelay) {
					// Stops while fewer than two packets lie beyond DPos, so a whole packet is
					// left to copy, and restarts the clock from now.
					if (DLen - DPos < PktSize * 2) { PumpMs = CurrMs; break; }
					PumpMs += PktDelay;
					DPos += PktSize;
				}
			} else {
				PumpMs = CurrMs;
			}
			for (int i = 0; i < PktSize; i++) { TBuf[TPos + i] = DBuf[DPos + i]; }
		}
	}
	void pumpData(short[] TBuf, int TPos) {
		pumpDataEx(TBuf, TPos, MinNumValues, pumpSafeDelay);
	}
	
	private Object sendLock = new Object();
	private long sendTick;
	/**
	 * Waits until 100 ms have passed since the last write, writes, then sleeps 100 ms more while
	 * holding sendLock, so the next send of either kind starts at least 100 ms after this one.
	 */
	void sendSafe(String msg) throws Exception {
		synchronized (sendLock) {
			long CurrMs = System.currentTimeMillis();
			if (sendTick != 0 && CurrMs - sendTick < sendSafeDelay) {
				long sleepMs = sendSafeDelay - (CurrMs - sendTick);
				Thread.sleep(sleepMs);
			}
			// Writes under the WifiThreads lock, the same lock taken when run() opens the streams.
			synchronized (mActivity.WifiThreads) {
				bw.write(msg, 0, msg.length());
				bw.flush();
				sendTick = System.currentTimeMillis();
			}
			Thread.sleep(sendSafeDelay);
		}
	}
	/**
	 * Like sendSafe but with a 50 ms minimum gap and no trailing sleep.
	 */
	void send(String msg) throws Exception {
		synchronized (sendLock) {
			long CurrMs = System.currentTimeMillis();
			if (sendTick != 0 && CurrMs - sendTick < sendMinDelay) {
				long sleepMs = sendMinDelay - (CurrMs - sendTick);
				Thread.sleep(sleepMs);
			}
			synchronized (mActivity.WifiThreads) {
				bw.write(msg, 0, msg.length());
				bw.flush();
				sendTick = System.currentTimeMillis();
			}
		}
	}
	void sendAck(boolean Ok) throws Exception {
		send(Ok ? "!,OK,@" : "!,NO,@");
	}

	public WifiSensorThread(MainActivity _Activity, Socket sock) {
		mActivity = _Activity;
		synchronized (mActivity.WifiThreads) {
			// Ids come from a static counter only incremented under the WifiThreads lock.
			this.UniqueId = UniqueIdGenerator++;
			this.sock = sock;
			InetAddress inetaddr = sock.getInetAddress();
			this.soAddr = inetaddr.getHostAddress();
			this.soPort = sock.getPort();
			this.name = "_" + soAddr + "_" + sock.getPort() + "_";
		}
	}

	/**
	 * Null parts default to empty prefix and suffix and the ".txt" extension, under the MOTION3
	 * directory of external storage.
	 */
	String getDataPathEx(String Prefix, String Suffix, String Ext) {
		if (Prefix == null) { Prefix = ""; }
		if (Suffix == null) { Suffix = ""; }
		if (Ext == null) { Ext = ".txt"; }
		return Environment.getExternalStorageDirectory() + "/" + ExtDirName + "/" + Prefix + name + Suffix + Ext;
	}
	String getDataPath() { return getDataPathEx(null, null, null); }
	File getDataFileEx(boolean CreateIfNotExist, String Prefix, String Suffix, String Ext) throws Exception {
		File file = new File(getDataPathEx(Prefix, Suffix, Ext));
		File baseDir = new File(Environment.getExternalStorageDirectory(), ExtDirName).getCanonicalFile();
		// Rejects any path whose canonical form falls outside the MOTION3 directory, such as a
		// device name holding "../".
		if (!file.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new RuntimeException(name + ": 잘못된 파일 경로: " + file.getPath());
		}
		// Creates missing parent directories before the file itself.
		if (CreateIfNotExist && !file.exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		return file;
	}
	File getDataFile(boolean CreateIfNotExist) throws Exception {
		return getDataFileEx(CreateIfNotExist, null, null, null);
	}
	
	/**
	 * When NumElements more values would not fit, keeps only the newest DCut values at the front
	 * of a same-sized array and shifts DPos back by the dropped count, clamping at 0. Example:
	 * length 9000, DCut 1800, DLen 8995, need 9: values 7195..8994 move to 0..1799, DPos drops by
	 * 7195 and DLen becomes 1800.
	 */
	void EnsureDataCapacity(int NumElements) {
		if (DLen + NumElements > DBuf.length) {
			int _DLen = DLen;
			short[] _DBuf = new short[DBuf.length];
			System.arraycopy(DBuf, DLen - DCut, _DBuf, 0, DCut);
			DBuf = _DBuf;
			DPos -= DLen - DCut;
			if (DPos < 0) { DPos = 0; }
			DLen = DCut;
			Log(name + ": 데이터 버퍼 자르기 (" + _DLen + " to " + DLen + ")", false);
		}
	}

	/**
	 * Sends CP after an optional DE; the next OK or NO packet clears IsMotionCalibrating in run().
	 */
	void Motion_Calibrate() throws Exception {
		if (ShouldStopMotionWhileCalibrating && IsDataRunning) { sendSafe("!,DE,@"); IsDataRunning = false; }
		IsMotionCalibrating = true; 
		sendSafe("!,CP,@");
		Log(name + ": 보정 시작", true);
	}
	
	/**
	 * Toasts are posted to the UI thread because Log is called from this background thread.
	 */
	void Log(final String Msg, boolean WithToast) { 
		Log.e("wifi(" + this.UniqueId + ")", Msg);
		if (WithToast) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity.getApplicationContext(), Msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Runs until quit(), an error or the end of the stream. The finally block always removes this socket's entry from
	 * WifiThreads and closes the reader, writer and socket.
	 */
	@Override public void run() { try {
		Log(GetAddrAndPort() + " 연결됨", true);

		String RawString;
		// Streams open under the WifiThreads lock, so send() cannot write before bw exists.
		synchronized (mActivity.WifiThreads) {
			in = sock.getInputStream(); out = sock.getOutputStream();
			br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			bw = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));
			RawString = "";
		}
		
		while (loop) {
			synchronized (mActivity.WifiThreads) {
				// Another thread claiming the same name, or the server clearing the map, makes
				// this lookup fail and ends the thread.
				if (mActivity.WifiThreads.get(sock) != this) { throw new RuntimeException(name + ": 폐기된 쓰레드!"); }
			}

			// Lines are appended without separators, so a packet may span several lines; null
			// means the peer closed the stream.
			try { String Line = br.readLine(); if (Line == null) { break; } RawString += Line; } catch (SocketTimeoutException e) {
				// The socket's read timeout lands here: after 1 s without data while streaming,
				// one OK is resent.
				if (IsDataRunning && RecentDataMs != 0 && System.currentTimeMillis() - RecentDataMs >= 1000) {
					if (NumReAcksAfterData < 1) {
						NumReAcksAfterData++;
						Log(name + ": 데이터 수신 없음, ACK 재전송", true);
						sendAck(true);
					}
				}
				continue;
			}

			// A packet runs from the first '!' to the next '@' in the buffer. Text before '!' is
			// dropped. Without an '@', the text is kept for the next line.
			while (RawString.length() > 0) {
				final int iBeg = RawString.indexOf('!'); if (iBeg < 0) { RawString = ""; break; }
				if (iBeg > 0) { RawString = RawString.substring(iBeg); }
				final int iEnd = RawString.indexOf('@'); if (iEnd < 0) { break; }

				String packet;
				// A packet ending the buffer takes it all; otherwise the rest stays for the next
				// round.
				if (iEnd + 1 != RawString.length()) {
					packet = RawString.substring(0, iEnd + 1);
					RawString = RawString.substring(iEnd + 1);
				} else {
					packet = RawString;
					RawString = "";
				}
				
				// Acknowledgements carry no fields; one received while calibrating restarts the
				// stream when ShouldStopMotionWhileCalibrating is set.
				if (packet.equals("!,OK,@") || packet.equals("!,NO,@")) {
					Log(name + ": 응답형패킷 수신 [" + packet.substring(2, 4) + "]", true);
					if (IsMotionCalibrating) {
						IsMotionCalibrating = false;
						if (ShouldStopMotionWhileCalibrating) {
							send("!,DS,@"); IsDataRunning = true;
							Log(name + ": 수신 시작", true);
						}
					}
					continue;
				}
				
				// Example: "!,LD,80,1A2B,C3,@" splits into 6 parts: "!", head "LD", battery "80",
				// values from index 3, then one field before "@" that is not parsed.
				final String[] parts = packet.split("\\,");
				String head = "--"; if (parts.length > 1) { head = parts[1]; }
				Log(name + ": " + head + ": 분석중", false);			
				
				if (parts.length < 6) { throw new RuntimeException(name + ": " + head + ": 패러미터 부족 (6개 이상이어야): " + packet); }
				String batt = parts[2];
				String data0 = parts[3];
				// The first value doubles as data0, so 6 parts mean one value.
				int NumValues = parts.length - 5;
				
				this.batt = Integer.parseInt(batt);
				if ("ID".equals(head)) {
					Log(name + ": ID: " + data0, true);
					// The acknowledgement goes out before the name is checked, and a later unknown
					// prefix still ends the thread.
					sendAck(true);
					synchronized (mActivity.WifiThreads) {
						// Each prefix is 8 characters long, so the rest of the name is read as
						// hex: "SKM_PUL_0A1B" gives udid 2587.
						name = data0; udid = Integer.parseInt(name.substring(8), 16);
						for (int i = 0; i < MatchingNamePrefixes.length; i++) { if (name.startsWith(MatchingNamePrefixes[i])) { type = i; break; } }
						switch (type) {
							case -1: throw new RuntimeException(name + ": " + head + ": 알 수 없는 ID: " + data0);
							// Values per packet: MOT 9 to 90, EMG 1 to 200, PUS and PUL 1 to 10,
							// TRC 2 to 20.
							case 0: MinNumValues = 9; MaxNumValues = MinNumValues * 10; break;
							case 1: MinNumValues = 1; MaxNumValues = 200; break;
							case 2: MinNumValues = 1; MaxNumValues = MinNumValues * 10; break;
							case 3: MinNumValues = 1; MaxNumValues = MinNumValues * 10; break;
							case 4: MinNumValues = 2; MaxNumValues = MinNumValues * 10; break;
						}

						// Drops other threads already using this name; each one then fails its own
						// map check and closes its socket.
						for (Iterator<Socket> it = mActivity.WifiThreads.keySet().iterator(); it.hasNext();) {
							Socket Key = it.next();
							WifiSensorThread t = mActivity.WifiThreads.get(Key);
							if (t != this && name.equals(t.name)) {
								Log(name + ": 중복 쓰레드 삭제: " + t.GetComplexName(), true);
								it.remove();
							}
						}
					}
					if (type != -1) {
						synchronized (DLock) {
							// DBuf holds 100 times MaxNumValues and a trim keeps 20 times as many:
							// for EMG, 20000 and 4000.
							int AllocNumValues = Math.max(1, MaxNumValues);
							DBuf = new short[AllocNumValues * 100];
							DCut = AllocNumValues * 20;
							DLen = DPos = 0;
						}
						Thread.sleep(500);
						send("!,DS,@"); IsDataRunning = true;
					}
					continue;
				}
				
				// While the activity is paused, data packets are dropped without an
				// acknowledgement.
				if (!mActivity.statePaused) {
					if (type != -1 && MatchingDataHeads[type].equals(head)) {
						final int GoalMinNumValues = MinNumValues; 
						// Too few values ends the connection through the outer catch.
						if (NumValues < GoalMinNumValues) { throw new RuntimeException(name + ": " + head + ": 데이터 개수 부족 (" + NumValues + "/" + GoalMinNumValues + ")"); }
						sendAck(true);

						if (NumValues > 0) {
							// The file is opened in append mode for each packet and closed in the
							// finally block below.
							File file = getDataFile(true); if (!file.exists()) { file.createNewFile(); }
							BufferedWriter fbw = new BufferedWriter(new FileWriter(file, true));
							try {
							synchronized (DLock) {
								EnsureDataCapacity(NumValues);
								for (int i = 0; i < NumValues; i++) {
									String Str = parts[i + 3];
									// Values are read as hex and cast to short, so "FFFF" becomes
									// -1; the file keeps the original text, space-separated, one
									// line per packet.
									DBuf[DLen++] = (short)Integer.parseInt(Str, 16);
									if (i != 0) { fbw.write(" "); }
									fbw.write(parts[i + 3]);
								}
								NumDataInRecentPacket = NumValues;
							}
							fbw.newLine();
							} finally { fbw.close(); }
						}

						NumProcessedDataPackets++;
						RecentDataMs = System.currentTimeMillis();
						NumReAcksAfterData = 0;
						if (NumProcessedDataPackets % 20 == 0) { 
							Log(name + ": " + NumProcessedDataPackets + " 데이터패킷 처리", true); 
						}
					} else {
						Log(name + ": 이상한 패킷: " + packet, true);
					}
				}
			}
		}
	} catch (InterruptedIOException e) { e.printStackTrace(); } 
	catch (Exception e) { 
		String ELog;
		String ECls = e.getClass().getSimpleName();
		String EMsg = e.getMessage(); 
		boolean EMsgExists = EMsg != null && EMsg.length() > 0; 
		// Messages this class throws already start with name and are logged as they are.
		if (e instanceof RuntimeException && EMsgExists && EMsg.startsWith(name)) {
			ELog = EMsg;
		} else if (EMsgExists) {
			ELog = name + ": 오류: " + ECls + "\r\n메시지: " + EMsg; 
		} else {
			ELog = name + ": 오류: " + ECls;
		}
		Log(ELog, true);
		TLog.logException(e);
	} finally {
		// Runs on every exit, so the map entry goes away and the reader, writer and socket are
		// closed even after an error.
		Log(name + ": 끊김 " + GetAddrAndPort(), true);
		synchronized (mActivity.WifiThreads) { 
			mActivity.WifiThreads.remove(sock);
		}
		Utils.ForceClose(br); br = null;
		Utils.ForceClose(bw); bw = null;
		Utils.ForceClose(sock); sock = null;
	} }

	/**
	 * Closing the socket makes a blocked readLine throw, so the loop sees loop == false without
	 * waiting for a timeout.
	 */
	public synchronized void quit() {
		loop = false;
		Socket _sock = sock;
		Utils.ForceClose(_sock);
	}
	
	static boolean isPacketSizeOk(int size) {
		switch (size) {
			case 512:
			case 27:
			case 25:
			case 20: 
			case 16:
			case 6:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns the two's complement of the character sum, kept to 8 bits: "AB" sums to 131, giving
	 * 125 (0x7D).
	 */
	static int calcChksum(String str, int pos, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) {
			sum += str.charAt(pos + i);
		}
		return (~sum + 1) & 0xFF;
	}
	
	/**
	 * The two characters at length-4 must be the uppercase hex checksum of everything before them;
	 * the last two are not checked. A sum of 0x7D expects '7' then 'D'.
	 */
	static boolean isChksum(String str) {
		int sumpos = str.length() - 4;
		int sum = calcChksum(str, 0, sumpos);
		int hi = (sum >>> 4), lo = (sum &= 0xF);
		char hich = (char)(hi + (hi < 10 ? '0' : 'A' - 10) + 0), loch = (char)(lo + (lo >= 10 ? 'A' - 10 : '0') + 0);  
		return (str.charAt(sumpos + 0) == hich && str.charAt(sumpos + 1) == loch);
	}
}
