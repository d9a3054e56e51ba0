/*
 * Reads text from one accepted socket, cuts it into packets framed by '!' and '@', and acts on
 * each one. Ack packets end a motion calibration. An ID packet sets the sensor name, type and
 * value limits and sizes the sample buffer. Data packets are acked, parsed from hex into DBuf and
 * appended as one line to a per-sensor text file. The socket-keyed map mActivity.WifiThreads is
 * the shared registry: the loop ends once the map no longer maps this socket to this thread, and
 * on exit the entry is removed and the reader, writer and socket are closed.
 */
package com.symeren.rel4dmt_pri;

import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;

// 센서 하나와의 연결을 맡아 패킷을 읽고 데이터를 버퍼와 파일에 저장하는 쓰레드
class WifiSensorThread extends Thread {
	/**
	 * Folder under external storage that holds the data files; getDataPathEx rejects any path that
	 * resolves outside it.
	 */
	static final String ExtDirName = "MOTION3";
	/**
	 * Type values are indexes into both MatchingNamePrefixes and MatchingDataHeads; TYPE_NUL means
	 * no ID packet has set a type yet.
	 */
	static final int TYPE_NUL = -1;
	static final int TYPE_MOT = 0;
	static final int TYPE_EMG = 1;
	static final int TYPE_PUS = 2;
	static final int TYPE_PUL = 3;
	static final int TYPE_TRC = 4;
	/**
	 * Index i belongs to type constant i; an ID name that starts with entry i sets type to i.
	 */
	private static final String[] MatchingNamePrefixes = new String[] {
		"SKM_MOT_", "SKM_EMG_", "SKM_PUS_", "SKM_PUL_", "SKM_TRC_"
	};
	/**
	 * Head of the data packet accepted for each type, indexed by type.
	 */
	private static final String[] MatchingDataHeads = new String[] {
		"MD", "ED", "HD", "LD", "TD"
	};
	/**
	 * Milliseconds of data time that pumpData advances for each slice of MinNumValues values.
	 */
	static final long pumpSafeDelay = 90;
	private static final long sendMinDelay = 50;
	private static final long sendSafeDelay = 100;
	/**
	 * Incremented under the WifiThreads lock in the constructor, so each thread gets a distinct
	 * UniqueId.
	 */
	private static int UniqueIdGenerator = 0;
	/**
	 * When true, a calibration first stops data with !,DE,@, and the next OK/NO packet restarts it
	 * with !,DS,@.
	 */
	static boolean ShouldStopMotionWhileCalibrating = true;
	private Socket sock;
	String soAddr;
	int soPort;
	/**
	 * Replaced by "_addr_port_" in the constructor and later by the sensor ID from an ID packet;
	 * used in file paths and log text.
	 */
	String name = "000_000_0000";
	int UniqueId;
	int type = TYPE_NUL;
	int udid = -1;
	int batt = 10;
	/**
	 * Guards DBuf, DPos, DLen, DCut and PumpMs between the receive loop, which appends, and
	 * pumpData callers, which read.
	 */
	final Object DLock = new Object();
	short[] DBuf;
	/**
	 * DLen counts stored values, DPos is where the next pumped slice starts, and DCut is how many
	 * of the newest values survive a trim.
	 */
	int DPos, DLen, DCut;
	/**
	 * Values per sample: the minimum count per data packet and the slice size for pumpData;
	 * MaxNumValues sizes DBuf.
	 */
	int MinNumValues;
	int MaxNumValues;


	private MainActivity mActivity;
	private InputStream in;
	private OutputStream out;
	private BufferedReader br;
	private BufferedWriter bw;
	private boolean loop = true;
	/**
	 * Time of the last write; 0 means nothing has been sent yet, so the first send does not wait.
	 */
	private long sendTick;
	/**
	 * Data-time position matching DPos; 0 until the first pump call.
	 */
	private long PumpMs;
	boolean IsDataRunning = false;
	boolean IsMotionCalibrating = false;
	private Object sendLock = new Object();
	int NumProcessedDataPackets;
	int NumDataInRecentPacket;
	/**
	 * Limits the ack resend on silence to one per data gap; reset by each data packet.
	 */
	int NumReAcksAfterData;
	long RecentDataMs;

	/* 연결과 통신을 처리 할 스레드입니다 */
	public WifiSensorThread(MainActivity _Activity, Socket socket) {
		mActivity = _Activity;
		synchronized (mActivity.WifiThreads) 
		{
			// The increment runs under the WifiThreads lock, so threads built at the same time
			// never share an id.
			UniqueId = UniqueIdGenerator++;
			sock = socket;
			InetAddress inetaddr = sock.getInetAddress();
			soAddr = inetaddr.getHostAddress();
			soPort = sock.getPort();
			name = "_" + soAddr + "_" + sock.getPort() + "_";

		}
	}

	String GetAddrAndPort() {
		return "(" + soAddr + ":" + soPort + ")";
	}

	String GetSimpleName() {
		return name;
	}

	String GetComplexName() {
		return name + GetAddrAndPort();
	}

	/**
	 * Advances DPos by PktSize for every PktDelay ms since PumpMs, then copies PktSize values from
	 * DPos into TBuf. When fewer than 2*PktSize values remain it stops and sets PumpMs to now,
	 * keeping one slice in reserve. Example: PktSize 9, delay 90, 200 ms elapsed and 40 values
	 * left gives two steps (40, then 31 left), and the third pass stops because 20 ms is less than
	 * 90, so DPos moves 18.
	 */
	void pumpDataEx(short[] TBuf, int TPos, int PktSize, long PktDelay) {
		synchronized (DLock) {
			// 데이터 펌프
			long CurrMs = System.currentTimeMillis();
			if (PumpMs != 0) {
				while (CurrMs - PumpMs >= PktDelay) {
					if (DLen - DPos < PktSize * 2) {
						PumpMs = CurrMs;
						break;// 한 번에 읽을 수있는 데이터가 적다
					} 
					PumpMs += PktDelay;
					DPos += PktSize;
				}
			} else {
				// The first call only anchors the clock and copies from the current DPos.
				PumpMs = CurrMs;	// 포지션 시작
			}
			for (int i = 0; i < PktSize; i++) {
				TBuf[TPos + i] = DBuf[DPos + i];
			}
		}
	}

	void pumpData(short[] TBuf, int TPos) {
		pumpDataEx(TBuf, TPos, MinNumValues, pumpSafeDelay);
	}

	/**
	 * Waits until sendSafeDelay has passed since the last write, writes, and then holds sendLock
	 * for another sendSafeDelay, so no send starts within 100 ms on either side. Example: a last
	 * write 30 ms ago gives a 70 ms sleep first.
	 */
	void sendSafe(String msg) throws Exception {
		// 전송 전후로 sendSafeDelay 만큼 간격을 둔다
		synchronized (sendLock) {
			long CurrMs = System.currentTimeMillis();
			if (sendTick != 0 && CurrMs - sendTick < sendSafeDelay) {
				long sleepMs = sendSafeDelay - (CurrMs - sendTick);
				Thread.sleep(sleepMs);
			}
			synchronized (mActivity.WifiThreads) {
				bw.write(msg, 0, msg.length());
				bw.flush();
				sendTick = System.currentTimeMillis();
			}
			Thread.sleep(sendSafeDelay);
		}
	}

	/**
	 * Only waits until sendMinDelay has passed since the last write; for example, a write 20 ms
	 * ago means a 30 ms sleep.
	 */
	void send(String msg) throws Exception {
		// 이전 전송과 최소 sendMinDelay 만큼 간격을 둔다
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

	/**
	 * Builds <external storage>/MOTION3/<Prefix><name><Suffix><Ext>, with null parts set to empty
	 * and a null Ext set to ".txt". Because name comes from the sensor's ID packet, a result that
	 * resolves outside the folder, such as one with "../", throws IllegalArgumentException.
	 */
	String getDataPathEx(String Prefix, String Suffix, String Ext) {
		if (Prefix == null) {
			Prefix = "";
		}
		if (Suffix == null) {
			Suffix = "";
		}
		if (Ext == null) {
			Ext = ".txt";
		}
		String dir = Environment.getExternalStorageDirectory() + "/" + ExtDirName;
		String path = dir + "/" + Prefix + name + Suffix + Ext;
		if (!isInsideDir(dir, path)) {
			throw new IllegalArgumentException(name + ": 잘못된 파일 경로: " + path);
		}
		return path;
	}

	/**
	 * Compares canonical paths, so "." and ".." are resolved first; the appended separator
	 * excludes the folder itself and siblings such as "MOTION3x"; an IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	String getDataPath() {
		return getDataPathEx(null, null, null);
	}

	/**
	 * Creates the parent folders and an empty file only when CreateIfNotExist is set.
	 */
	File getDataFileEx(boolean CreateIfNotExist, String Prefix, String Suffix,
			String Ext) throws Exception {
		File file = new File(getDataPathEx(Prefix, Suffix, Ext));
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
	 * If NumElements will not fit, moves the newest DCut values to the front of a new array of the
	 * same length and moves DPos back by the number dropped, clamped at 0. This assumes DLen is at
	 * least DCut. Example: length 9000, DCut 1800, DLen 8995, 9 new values: 7195..8994 are kept,
	 * DLen becomes 1800, and DPos goes from 8000 to 805.
	 */
	void EnsureDataCapacity(int NumElements) {
		if (DLen + NumElements > DBuf.length) {
			int _DLen = DLen;
			short[] _DBuf = new short[DBuf.length];
			System.arraycopy(DBuf, DLen - DCut, _DBuf, 0, DCut);
			DBuf = _DBuf;
			DPos -= (DLen - DCut);
			if (DPos < 0) {
				DPos = 0;
			}
			DLen = DCut;
			Log(name + ": 데이터 버퍼 자르기 (" + _DLen + " to " + DLen + ")", false);
		}
	}

	/**
	 * IsMotionCalibrating is cleared by the next OK/NO packet in run.
	 */
	void Motion_Calibrate() throws Exception {
		if (ShouldStopMotionWhileCalibrating && IsDataRunning) {
			sendSafe("!,DE,@");
			IsDataRunning = false;
		}
		IsMotionCalibrating = true;
		sendSafe("!,CP,@");
		Log(name + ": 보정 시작", true);
	}

	/**
	 * The toast is posted to the UI thread because run calls this from its own thread.
	 */
	void Log(final String Msg, boolean WithToast) {
		Log.e("wifi(" + UniqueId + ")", Msg);
		if (WithToast) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity.getApplicationContext(), Msg,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void run() {
		try {

			Log(GetAddrAndPort() + " 연결됨", true);

			String RawString;
			synchronized (mActivity.WifiThreads) {
				in = sock.getInputStream();
				out = sock.getOutputStream();
				// ISO-8859-1 maps each byte to exactly one char, so the indexes and checksums
				// below count bytes.
				br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
				bw = new BufferedWriter(
						new OutputStreamWriter(out, "ISO-8859-1"));
				RawString = "";
			}

			while (loop) 
			{
				boolean IsThread;

				synchronized (mActivity.WifiThreads) 
				{
					// A thread whose socket entry was removed or replaced, for example by a
					// duplicate ID, stops here.
					IsThread = (mActivity.WifiThreads.get(sock) == this);
				}
				if (!IsThread) 
					throw new RuntimeException(name + ": 폐기된 쓰레드!");

				
				try
				{ //소켓통신부
					// readLine drops line breaks, so a packet split over lines is rebuilt in
					// RawString; a read timeout lands in the catch below.
					String line = br.readLine();
					if (line == null) break;	// 스트림 끝: 연결 종료
					RawString += line;
				} 
				catch (SocketTimeoutException tout) 
				{
					// 지정된 시간 동안 읽지 못했습니다
					if (IsDataRunning
							&& RecentDataMs != 0
							&& System.currentTimeMillis() - RecentDataMs >= 1000
							&& NumReAcksAfterData < 1) 
					{
						// Data is running but nothing has arrived for at least 1 s, so one OK ack
						// is resent.
						NumReAcksAfterData++;
						Log(name + ": 데이터 수신 없음, ACK 재전송", true);
						sendAck(true);
					}
					continue; 		// 대기와 순환
				}// catch

				// Drops text before the first '!', waits for a '@', and cuts out one packet.
				// Example: "x!,OK,@!,ID" yields "!,OK,@" and keeps "!,ID" for later reads.
				for (;;) 
				{
					if (RawString.length() == 0) break;

					int iBeg = RawString.indexOf('!');
					if (iBeg < 0) 
					{
						RawString = "";
						break;
					}
					if (iBeg > 0) 
					{
						RawString = RawString.substring(iBeg);
					}

					int iEnd = RawString.indexOf('@');
					if (iEnd < 0) break;

					String packet;
					if (iEnd + 1 != RawString.length()) 
					{
						packet = RawString.substring(0, iEnd + 1);
						RawString = RawString.substring(iEnd + 1);
					} 
					else 
					{
						packet = RawString;
						RawString = "";
					}

					if (packet.equals("!,OK,@") || packet.equals("!,NO,@")) 
					{
						Log(name + ": 응답형패킷 수신 [" + packet.substring(2, 4)	+ "]", true);
						if (IsMotionCalibrating) 
						{
							IsMotionCalibrating = false;
							if (ShouldStopMotionWhileCalibrating) 
							{
								send("!,DS,@");
								IsDataRunning = true;
								Log(name + ": 수신 시작", true);
							}
						}
						continue;
					}

					// Fields are "!", the head, the decimal battery level, the values, one more
					// field, and "@". Example: "!,MD,9,A,B,C,XX,@" splits into 8 parts, so
					// NumValues is 3 (A, B, C).
					String[] parts = packet.split("\\,");
					String head = "--";
					if (parts.length > 1) head = parts[1];

					Log(name + ": " + head + ": 분석중", false);
					if (parts.length < 6) 
					{
						throw new RuntimeException(name + ": "+ head + ": 패러미터 부족 (6개 이상이어야): " + packet);
					}
					String batt = parts[2];
					String data0 = parts[3];
					int NumValues = parts.length - 5;

					// A battery field that is not a decimal number throws and ends the thread
					// through the catch below.
					this.batt = Integer.parseInt(batt);

					if ("ID".equals(head)) 
					{
						Log(name + ": ID: " + data0, true);
						sendAck(true);

						synchronized (mActivity.WifiThreads) {
							name = data0;
							// udid is read as hex from the ID's ninth char onward.
							udid = Integer.parseInt(name.substring(8), 16);
							for (int i = 0; i < MatchingNamePrefixes.length; i++) 
							{
								if (name.startsWith(MatchingNamePrefixes[i])) 
								{
									type = i;
									break;
								}
							}

							switch (type) 
							{
							case TYPE_MOT:
								// Motion sensors send 3*3 values per sample.
								MinNumValues = 3 * 3;
								MaxNumValues = MinNumValues * 10;
								break;
							case TYPE_EMG:
								MinNumValues = 1;
								MaxNumValues = 200;
								break;
							case TYPE_PUS:
								MinNumValues = 1;
								MaxNumValues = MinNumValues * 10;
								break;
							case TYPE_PUL:
								MinNumValues = 1;
								MaxNumValues = MinNumValues * 10;
								break;
							case TYPE_TRC:
								MinNumValues = 2;
								MaxNumValues = MinNumValues * 10;
								break;
							default:
								throw new RuntimeException(name + ": " + head	+ ": 알 수 없는 ID: " + data0);
							}// switch

							// Removing through the iterator avoids
							// ConcurrentModificationException; the removed thread stops at its
							// next registry check.
							for (Iterator<Socket> it = mActivity.WifiThreads.keySet().iterator(); it.hasNext();) 
							{
								Socket Key = it.next();
								WifiSensorThread t = mActivity.WifiThreads.get(Key);
								if (t != this && name.equals(t.name)) 
								{
									Log(name + ": 중복 쓰레드 삭제: "+ t.GetComplexName(), true);
									it.remove();
								}
							}

						}// synchronized (mActivity.WifiThreads)

						if (type != TYPE_NUL) 
						{
							synchronized (DLock) {
								// The buffer holds 100 packets of MaxNumValues and a trim keeps
								// 20; for motion that is 9000 shorts and a DCut of 1800.
								int AllocNumValues = Math.max(1, MaxNumValues);
								DBuf = new short[AllocNumValues * 100];
								DCut = AllocNumValues * 20;
								DLen = 0;
								DPos = 0;
							}

							Thread.sleep(500);
							send("!,DS,@");
							IsDataRunning = true;
						}

						continue;
					}

					// While paused, packets other than acks and ID are dropped without an ack.
					if (mActivity.statePaused) 
					{
						continue;
					}

					if (type != TYPE_NUL && MatchingDataHeads[type].equals(head)) 
					{

						if (NumValues < MinNumValues) 
						{
							throw new RuntimeException(name + ": "+ head + ": 데이터 개수 부족 ("	+ NumValues + "/" + MinNumValues + ")");
						}

						// ack 수신 데이터로 보낸다
						sendAck(true);
						if (NumValues > 0) 
						{
							// 파일에 데이터를 기록하십시오.
							File file = getDataFile(true);
							if (!file.exists()) {
								file.createNewFile();
							}
							BufferedWriter fbw = new BufferedWriter(new FileWriter(file, true));
							try {
							synchronized (DLock) 
							{
								EnsureDataCapacity(NumValues);
								for (int i = 0; i < NumValues; i++) 
								{
									final String Str = parts[i + 3];
									// Hex is narrowed to short, so "FFFF" (65535) is stored as -1,
									// while the file keeps the original hex text.
									DBuf[DLen++] = (short) Integer.parseInt(Str, 16);
									if (i != 0) 
									{
										fbw.write(" ");
									}
									fbw.write(parts[i + 3]);
								}
								NumDataInRecentPacket = NumValues;
							}
							fbw.newLine();
							} finally {
								fbw.close();
							}
						}

						NumProcessedDataPackets++;
						RecentDataMs = System.currentTimeMillis();
						NumReAcksAfterData = 0;

						// A toast every 20 packets.
						if (NumProcessedDataPackets % 20 == 0) 
						{
							Log(name + ": " + NumProcessedDataPackets + " 데이터패킷 처리", true);
						}

						continue;
					}

					Log(name + ": 이상한 패킷: " + packet, true);
					
				}// inner
			}// outer

		} catch (InterruptedIOException e) 
		{

			// Only printed: no toast and no exception log.
			e.printStackTrace();
		} catch (Exception e) 
		{
			String ECls = e.getClass().getSimpleName();
			String EMsg = e.getMessage();
			String ELog;
			boolean EMsgExists = (EMsg != null && EMsg.length() > 0);
			// Exceptions thrown above already start with name and are shown as they are; all
			// others get a name and class prefix.
			if (e instanceof RuntimeException && EMsgExists && EMsg.startsWith(name)) 
			{
				ELog = EMsg;
			} 
			else if (EMsgExists) 
			{
				ELog = name + ": 오류: " + ECls + "\r\n"+ "메시지: " + EMsg;

			} 
			else 
				ELog = name + ": 오류: " + ECls;

			Log(ELog, true);

			TLog.logException(e);
		} 
		finally 
		{
			Log(name + ": 끊김 " + GetAddrAndPort(), true);
			synchronized (mActivity.WifiThreads) 
			{
				// Removed before closing, so a new connection is never mistaken for this one.
				mActivity.WifiThreads.remove(sock);
			}

			Utils.ForceClose(br);
			br = null;
			Utils.ForceClose(bw);
			bw = null;
			Utils.ForceClose(sock);
			sock = null;
		}
	}

	/**
	 * Closing the socket makes a blocked readLine fail at once instead of waiting for the read
	 * timeout.
	 */
	public synchronized void quit() {
		loop = false;
		Socket _sock = sock;
		Utils.ForceClose(_sock);
	}

	/**
	 * Accepts only the listed lengths.
	 */
	static boolean isPacketSizeOk(int size) {
		switch (size) {
		case 6:
		case 16:
		case 20:
		case 25:
		case 27:
		case 512:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns the low byte of minus the char sum, so (sum + result) & 0xff is 0. Example: "AB"
	 * gives 65+66=131 and a result of 125 (0x7D).
	 */
	static int calcChksum(String str, int pos, int len) {
		int sum = 0;
		for (int i = 0; i < len; i++) 
			sum += str.charAt(pos + i);
			
		return (~sum + 1) & 0xff;// 2의 보수의 마지막 byte
	}

	/**
	 * Expects two uppercase hex digits at length-4 and length-3 that match the checksum of
	 * everything before them; the last two chars are not covered. Example: "AB7D.." matches
	 * because "AB" sums to 0x7D.
	 */
	static boolean isChksum(String str) {
		int sumpos = str.length() - 4;
		int sum = calcChksum(str, 0, sumpos);
		int hi = (sum >>> 4);
		int lo = (sum & 0xF);
		// 'A'-10+hi maps 10..15 to 'A'..'F'.
		char hich = (char) (((hi < 10) ? '0' : 'A' - 10) + hi);
		char loch = (char) (((lo < 10) ? '0' : 'A' - 10) + lo);

		return (str.charAt(sumpos + 0) == hich && str.charAt(sumpos + 1) == loch);
	}
}
