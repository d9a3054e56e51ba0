/*
 * Serves one accepted sensor socket on its own thread. run reads ISO-8859-1 lines, cuts them into
 * '!'…'@' packets, acknowledges data packets, and stores their hex values both in the short buffer
 * DBuf and as a line in a per-device text file. An ID packet must come first: it renames the
 * thread, sets the sensor type and value limits, evicts other registered threads with the same
 * name, allocates DBuf and sends the start command. Other threads read DBuf at a paced rate
 * through pumpData under DLock. Outgoing messages pass through send or sendSafe, which serialize
 * on sendLock and keep a minimum gap between writes.
 */
package com.symeren.rel4dmt_pri_2pm;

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

class WifiSensorThread extends Thread
{
	// 식별
	String name = "000_000_0000";
	/**
	 * Index into MatchingNamePrefixes and MatchingDataHeads; stays TYPE_NUL until an ID packet's
	 * name matches a prefix.
	 */
	int type = TYPE_NUL;
	/**
	 * Set from the ID name's characters after index 8, parsed as hex.
	 */
	int udid = -1;
	int batt = 10; // 배터리
	String soAddr; // 연결된 소켓 주소
	int soPort; // 연결된 소켓 포트

	// 데이터
	final Object DLock = new Object();

	/**
	 * Guarded by DLock and allocated only on an ID packet; before that, pumping or storing data
	 * would dereference null.
	 */
	short[] DBuf;
	/**
	 * DLen counts stored values, DPos is the pump's read position and DCut is how many of the
	 * newest values survive a trim.
	 */
	int DPos, DLen, DCut;

	// PP 모드
	int MinNumValues, MaxNumValues;

	// 데이터 로그
	long RecentDataMs;
	/**
	 * Reset to 0 by every data packet, so at most one re-acknowledgement is sent per silent
	 * stretch.
	 */
	int NumReAcksAfterData;
	int NumProcessedDataPackets;
	int NumDataInRecentPacket;
	
	// 기타
	private boolean loop = true;
	/**
	 * Set true once the start command has been sent; the timeout handler re-acknowledges only
	 * while it is true.
	 */
	boolean IsDataRunning = false;
	boolean IsMotionCalibrating = false;
	/**
	 * Time at which the pump last produced a packet; 0 means pumping has not started, and the
	 * first call only records the current time.
	 */
	private long PumpMs;

	// 송신용
	private Object sendLock = new Object();
	/**
	 * Time of the last write; 0 before the first send, so the first message never waits.
	 */
	private long sendTick;
	private static final long sendMinDelay = 50; // millisecond
	private static final long sendSafeDelay = 100; // millisecond
	/**
	 * Packet interval pumpData passes to pumpDataEx.
	 */
	static final long pumpSafeDelay = 90; // millisecond

	// 모션 보정 중 데이터 수신 중단 여부
	static boolean ShouldStopMotionWhileCalibrating = true;

	// 연결
	private MainActivity mActivity;
	private Socket sock;
	private InputStream in;
	private OutputStream out;
	private BufferedReader br;
	private BufferedWriter bw;
	
	// 타입
	static final int TYPE_NUL=-1, TYPE_MOT=0, TYPE_EMG=1, TYPE_PUS=2, TYPE_PUL=3, TYPE_TRC=4;
	/**
	 * Index i matches the TYPE_ constant of value i, so the position of the first matching prefix
	 * becomes the type.
	 */
	private static final String MatchingNamePrefixes[] = new String[]{"SKM_MOT_", "SKM_EMG_", "SKM_PUS_", "SKM_PUL_", "SKM_TRC_"};     // Registering device Names must be one of these (first match wins)
	/**
	 * Data packet head accepted for each type, indexed the same way as the prefixes.
	 */
	private static final String MatchingDataHeads[] = new String[]{"MD", "ED", "HD", "LD", "TD"};                                   // 데이터 수신시 헤더 매칭
	static final String ExtDirName = "MOTION3";

	// 생성
	public WifiSensorThread(MainActivity _Activity, Socket sock)
	{
		mActivity = _Activity;

		// UniqueIdGenerator is static, so it is incremented under the shared WifiThreads lock to
		// give each thread a distinct id.
		synchronized (mActivity.WifiThreads)
		{
			UniqueId = UniqueIdGenerator++;
			
			this.sock = sock;
			
			InetAddress inetaddr = sock.getInetAddress();
			
			soAddr = inetaddr.getHostAddress();
			soPort = sock.getPort();
			
			// Temporary name built from address and port; the ID packet replaces it, which also
			// changes getDataPath.
			name = "_" + soAddr + "_" + sock.getPort() + "_";
		}
	}

	String GetAddrAndPort()
	{
		return "(" + soAddr + ":" + soPort + ")";
	}

	String GetSimpleName()
	{
		return name;
	}

	String GetComplexName()
	{
		return name + GetAddrAndPort();
	}

	/**
	 * Advances DPos by one packet per PktDelay elapsed since PumpMs, then copies PktSize values
	 * from DPos into TBuf at TPos. Example with PktDelay 90, PumpMs 1000 and now 1200: two packets
	 * are skipped and PumpMs becomes 1180. TBuf needs room for PktSize values.
	 */
	void pumpDataEx(short[] TBuf, int TPos, int PktSize, long PktDelay)
	{
		synchronized (DLock)
		{
			// 펌프 딜레이 체크
			long CurrMs = System.currentTimeMillis();
			if (PumpMs != 0L)
			{
				while (CurrMs - PumpMs >= PktDelay)
				{
					// A packet is skipped only while two full packets remain, so DPos stays at
					// least one packet behind DLen; otherwise pacing restarts from now.
					if (DLen - DPos < PktSize * 2)
					{
						PumpMs = CurrMs; // 이어서가 아니라 새로 시작해야함.
						break;
					}

					PumpMs += PktDelay; // 패킷 생산지점을 PumpMs에 기록
					DPos += PktSize; // 데이터를 PktSize만큼 건너뜀
				}
			}
			else
			{
				PumpMs = CurrMs;
			}

			// 데이터 취출
			for (int i = 0; i < PktSize; i++)
			{
				TBuf[TPos + i] = DBuf[DPos + i];
			}
		}
	}

	void pumpData(short[] TBuf, int TPos)
	{
		pumpDataEx(TBuf, TPos, MinNumValues, pumpSafeDelay);
	}

	/**
	 * Like send but with a 100 ms gap, and it also sleeps 100 ms after writing while holding
	 * sendLock. Used for the end and calibrate commands.
	 */
	void sendSafe(String msg) throws Exception
	{
		synchronized (sendLock)
		{
			long CurrMs = System.currentTimeMillis();
			if (sendTick != 0L)
			{
				if (CurrMs - sendTick < sendSafeDelay)
				{
					// Example: last write at 1000 and now 1040 gives a 60 ms sleep.
					long sleepMs = sendSafeDelay - (CurrMs - sendTick);
					Thread.sleep(sleepMs);
				}
			}

			synchronized (mActivity.WifiThreads)
			{
				bw.write(msg, 0, msg.length());
				bw.flush();
				sendTick = System.currentTimeMillis();
			}
			
			Thread.sleep(sendSafeDelay); // 송신 후 대기
		}
	}

	/**
	 * Holds sendLock for the whole wait and write, so two callers cannot interleave messages or
	 * undercut the 50 ms spacing. Example: last write at 1000 and now 1020 gives a 30 ms sleep.
	 */
	void send(String msg) throws Exception
	{
		synchronized (sendLock)
		{
			long CurrMs = System.currentTimeMillis();
			if (sendTick != 0L)
			{
				if (CurrMs - sendTick < sendMinDelay)
				{
					long sleepMs = sendMinDelay - (CurrMs - sendTick);
					Thread.sleep(sleepMs);
				}
			}

			synchronized (mActivity.WifiThreads)
			{
				bw.write(msg, 0, msg.length());
				bw.flush();
				sendTick = System.currentTimeMillis();
			}
		}
	}

	void sendAck(boolean Ok) throws Exception
	{
		send(Ok ? "!,OK,@" : "!,NO,@");
	}

	String getDataPathEx(String Prefix, String Suffix, String Ext)
	{
		if (Prefix == null)
			Prefix = "";
		if (Suffix == null)
			Suffix = "";
		if (Ext == null)
			Ext = ".txt";

		// With all three arguments null the result is <external storage>/MOTION3/<name>.txt.
		return Environment.getExternalStorageDirectory() + "/" + ExtDirName + "/" + Prefix + name + Suffix + Ext;
	}

	String getDataPath()
	{
		return getDataPathEx(null, null, null);
	}

	File getDataFileEx(boolean CreateIfNotExist, String Prefix, String Suffix, String Ext) throws Exception
	{
		// Parent directories and the file are created only when requested and only if the file is
		// missing.
		File file = new File(getDataPathEx(Prefix, Suffix, Ext));
		if (CreateIfNotExist)
		{
			if (!file.exists())
			{
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
		}
		return file;
	}

	File getDataFile(boolean CreateIfNotExist) throws Exception
	{
		return getDataFileEx(CreateIfNotExist, null, null, null);
	}

	void EnsureDataCapacity(int NumElements)
	{
		// Must run under DLock. When new values would not fit, only the newest DCut values are
		// copied to the front of a fresh array. Example for a motion sensor: length 9000, DCut
		// 1800, DLen 8995 and 9 incoming values copy indices 7195..8994 to 0..1799, shift DPos
		// down by 7195 (clamped at 0) and set DLen to 1800.
		if (DLen + NumElements > DBuf.length)
		{
			// 오래된 데이터 삭제
			int _DLen = DLen;
			short[] _DBuf = new short[DBuf.length];
			System.arraycopy(DBuf, DLen - DCut, _DBuf, 0, DCut);
			DBuf = _DBuf;
			DPos -= DLen - DCut;
			if (DPos < 0)
				DPos = 0;
			DLen = DCut;

			// 로그 출력
			Log(name + ": 데이터 버퍼 자르기 (" + _DLen + " to " + DLen + ")", false);
		}
	}

	void Motion_Calibrate() throws Exception
	{
		// When the stream is running and ShouldStopMotionWhileCalibrating is set, it is ended
		// first. The next OK or NO reply seen in run clears IsMotionCalibrating and restarts the
		// stream.
		if (ShouldStopMotionWhileCalibrating && IsDataRunning)
		{
			sendSafe("!,DE,@"); // 엔드
			IsDataRunning = false;
		}

		IsMotionCalibrating = true;
		sendSafe("!,CP,@"); // 모션 보정
		
		// 로그 (toast 출력)
		Log(name + ": 보정 시작", true);
	}

	void Log(final String Msg, boolean WithToast)
	{
		// The tag carries UniqueId so several sensor threads can be told apart in the log.
		Log.e("wifi(" + UniqueId +")", Msg);
		
		if (WithToast)
		{
			// The toast is posted to the UI thread because Log is called from this socket thread.
			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(mActivity.getApplicationContext(), Msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	// 스레드
	private static int UniqueIdGenerator = 0;
	int UniqueId;
	public void run()
	{
		try
		{
			// The socket's read timeout is set by whoever accepted it; run relies on
			// SocketTimeoutException to wake up periodically.
			Log(GetAddrAndPort() + " 연결됨", true);

			String RawString;

			// ISO-8859-1 maps each byte to exactly one char, so index arithmetic on RawString
			// matches the bytes received.
			synchronized (mActivity.WifiThreads)
			{
				in = sock.getInputStream();
				out = sock.getOutputStream();
				
				br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
				bw = new BufferedWriter(new OutputStreamWriter(out, "ISO-8859-1"));
				
				RawString = "";
			}

			while (loop)
			{
				// 본 쓰레드가 아직 관리 목록에 있는지 확인
				boolean IsThread;
				synchronized (mActivity.WifiThreads)
				{
					// Ends the thread once its socket no longer maps to it, which happens when a
					// duplicate ID evicts it or the server clears the map.
					IsThread = (mActivity.WifiThreads.get(sock) == this);
				}
				if (!IsThread)
				{
					throw new RuntimeException(name + ": 폐기된 쓰레드!");
				}

				// 데이터 수신
				try
				{
					// readLine drops line terminators and a packet may span several lines, so text
					// accumulates in RawString until '@' arrives; null means the peer closed the
					// connection.
					String buf = br.readLine();
					if (buf == null)
						break;
					RawString = RawString + buf;
				} catch (SocketTimeoutException e)
				{
					// 데이터 수신이 멈췄으면 ACK 한 번 재전송
					if (IsDataRunning)
					{
						// On a read timeout while streaming, a single OK is resent if no data
						// packet has arrived for at least 1000 ms.
						if (RecentDataMs != 0)
						{
							if (System.currentTimeMillis() - RecentDataMs >= 1000)
							{
								if (NumReAcksAfterData < 1)
								{
									NumReAcksAfterData++;
									Log(name + ": 데이터 수신 없음, ACK 재전송", true);
									sendAck(true);
								}
							}
						}
					}
					continue;
				}

				// 데이터 후처리 (스트링 패킷단위로 쪼개기)
				while (RawString.length() > 0)
				{
					// Example: "xx!,OK,@!,M" drops "xx", yields packet "!,OK,@" and keeps "!,M"
					// until more text arrives.
					int iBeg = RawString.indexOf('!');
					if (iBeg < 0)
					{
						RawString = ""; // 쓰레기는 전부 버릴 수 있음
						break;
					}
					else if (iBeg > 0)
					{
						// 쓰레기 버림
						RawString = RawString.substring(iBeg);
					}

					String packet;
					int iEnd = RawString.indexOf('@');
					if (iEnd < 0)
						break; // 패킷 도착이 완료되지 않음 (더 기다려볼것임)
					else if (iEnd + 1 != RawString.length())
					{
						packet = RawString.substring(0, iEnd + 1);
						RawString = RawString.substring(iEnd + 1);
					} else
					{
						packet = RawString;
						RawString = "";
					}

					// 응답형 패킷인지 검사
					if (packet.equals("!,OK,@") || packet.equals("!,NO,@"))
					{
						// Replies are not acknowledged. If a calibration is pending, the reply
						// restarts the stream.
						Log(name + ": 응답형패킷 수신 [" + packet.substring(2, 4) + "]", true);
						
						// 모션 보정 후 데이터 수신 개시
						if (IsMotionCalibrating)
						{
							IsMotionCalibrating = false;
							if (ShouldStopMotionWhileCalibrating)
							{
								send("!,DS,@"); // 스타트
								IsDataRunning = true;
								Log(name + ": 수신 시작", true);
							}
						}
						continue;
					} // end of 응답형패킷이면..
					
					// 패킷을 필드로 쪼갬
					String[] split = packet.split("\\,");
				
					// Example: "!,MD,50,A,B,C,X,@" splits into 8 fields: head "MD", battery "50"
					// and NumValues 8-5=3 values A, B and C; the two last fields are not stored.
					String head = "--";
					if (split.length > 1)
					{
						head = split[1];
					}
					Log(name + ": " + head + ": 분석중", false);

					// 패킷 유효성 검사
					if (split.length < 6)
					{
						throw new RuntimeException(name + ": " + head + ": 패러미터 부족 (6개 이상이어야): " + packet);
					}

					// 데이터 수신 공용 데이터 타입 파싱
					String batt = split[2];
					String data0 = split[3];
					int NumValues = split.length - 5;
					
					// 배터리, UDID 업데이트
					this.batt = Integer.parseInt(batt);
					// The battery field is parsed as decimal before the head is checked, so a
					// malformed value ends the connection through the outer catch.
					if ("ID".equals(head))
					{
						Log(name + ": ID: " + data0, true);
						sendAck(true);                         // 응답 송신
						
						// 등록된 네트워크 장치 처리
						synchronized (mActivity.WifiThreads)
						{
							name = data0;
							// A name shorter than 8 characters or a non-hex tail throws here and
							// ends the connection.
							udid = Integer.parseInt(name.substring(8), 16);

							// If no prefix matches, type keeps its current value; before any ID
							// that is TYPE_NUL, which reaches the default case and throws.
							for (int i = 0; i < MatchingNamePrefixes.length; i++)
							{
								if (name.startsWith(MatchingNamePrefixes[i]))
								{
									type = i;
									break;
								}
							}

							// 패킷필터 설정
							switch (type)
							{
								case TYPE_MOT: // 모션(MOT)
									MinNumValues = 9;
									MaxNumValues = MinNumValues * 10;
									break;
								case TYPE_EMG: // 근전도(EMG)
									MinNumValues = 1;
									MaxNumValues = 200;
									break;
								case TYPE_PUS: // 측광(PUS)
									MinNumValues = 1;
									MaxNumValues = MinNumValues * 10;
									break;
								case TYPE_PUL: // 측광(PUL)
									MinNumValues = 1;
									MaxNumValues = MinNumValues * 10;
									break;
								case TYPE_TRC: // 추적
									MinNumValues = 2;
									MaxNumValues = MinNumValues * 10;
									break;
								default:
									throw new RuntimeException(name + ": " + head + ": 알 수 없는 ID: " + data0);
							}

							// 중복이면 삭제
							for (Iterator<Socket> it = mActivity.WifiThreads.keySet().iterator(); it.hasNext(); )
							{
								// Uses the iterator's remove to edit the map while walking it; an
								// evicted thread notices at its next loop check and exits.
								Socket Key = it.next();
								WifiSensorThread t = mActivity.WifiThreads.get(Key);
								if (t != this)
								{
									if (name.equals(t.name))
									{
										Log(name + ": 중복 쓰레드 삭제: " + t.GetComplexName(), true);
										it.remove();
									}
								}
							}
						}
						
						// 버퍼 설치, 데이터 수신 개시
						if (type != TYPE_NUL)
						{
							synchronized (DLock)
							{
								// The buffer holds 100 times MaxNumValues and a trim keeps 20
								// times; a motion sensor gets 9000 and 1800.
								int AllocNumValues = Math.max(1, MaxNumValues);
								DBuf = new short[AllocNumValues * 100];
								DCut = AllocNumValues * 20;
								DLen = 0;
								DPos = 0;
							}
							
							// 데이터 수신 시작 명령 전 대기
							Thread.sleep(500);
							
							// The start command is sent only after the buffer exists, so the first
							// data packet can be stored.
							send("!,DS,@"); // 스타트
							IsDataRunning = true;
						}
						continue;
					}
					
					// 일시정지 중이면 무시
					if (mActivity.statePaused) continue;
					
					// 타입에 맞는 데이터 헤더인지 검사
					if (!(type != TYPE_NUL && MatchingDataHeads[type].equals(head)))
					{
						// Also rejects any data packet received before a valid ID, since type is
						// still TYPE_NUL.
						Log(name + ": 이상한 패킷: " + packet, true);
						continue;
					}
					
					// 데이터 개수 확인 후, 응답
					if (NumValues < MinNumValues)
					{
						// Too few values throws and closes the connection; nothing is
						// acknowledged.
						throw new RuntimeException(name + ": " + head + ": 데이터 개수 부족 (" + NumValues + "/" + MinNumValues + ")");
					}
					
					sendAck(true);      // 응답 송신
					
					// 진성데이터 있는 경우에만
					if (NumValues > 0)
					{
						// 파일 열기
						File file = getDataFile(true);
						if (!file.exists())
						{
							file.createNewFile();
						}

						// The file is opened in append mode for each packet and closed in finally;
						// it gets one line per packet, holding the hex fields as received
						// separated by spaces.
						BufferedWriter fbw = new BufferedWriter(new FileWriter(file, true));
						try
						{

						// 데이터 버퍼 확장/추가
						synchronized (DLock)
						{
							EnsureDataCapacity(NumValues);

							// 데이터 변환, 등록
							for (int i = 0; i < NumValues; i++)
							{
								String Str = split[i + 3];
								// Parsed as hex and cast to short, keeping the low 16 bits: "FFFF"
								// gives 65535, stored as -1.
								DBuf[DLen++] = (short) Integer.parseInt(Str, 16);

								if (i != 0)
									fbw.write(" ");
								fbw.write(split[i + 3]);
							}

							// 정보 기록
							NumDataInRecentPacket = NumValues;
						}

						// 파일 쓰기/닫기
						fbw.newLine();
						}
						finally
						{
							fbw.close();
						}
					}

					// 데이터 로그 개시
					NumProcessedDataPackets++;
					// These updates feed the timeout handler's re-acknowledgement check.
					RecentDataMs = System.currentTimeMillis();
					NumReAcksAfterData = 0;

					// Toasts progress on every 20th data packet.
					if (NumProcessedDataPackets % 20 == 0)
					{
						// 로그 (toast 출력)
						Log(name + ": " + NumProcessedDataPackets + " 데이터패킷 처리", true);
					}
				}
			}
		} catch (InterruptedIOException e)
		{
			// Printed only, without the toast log or TLog.
			e.printStackTrace();
		} catch (Exception e)
		{
			// 오류 로그
			String ECls = e.getClass().getSimpleName();
			String EMsg = e.getMessage();
			boolean EMsgExists = (EMsg != null && EMsg.length() > 0);
			String ELog;
			// Messages built by this class already start with name and are shown as they are;
			// other exceptions get the name and class name added.
			if (e instanceof RuntimeException && EMsgExists && EMsg.startsWith(name))
			{
				ELog = EMsg;
			} else if (EMsgExists)
			{
				ELog = name + ": 오류: " + ECls + "\r\n메시지: " + EMsg;
			} else
			{
				ELog = name + ": 오류: " + ECls;
			}
			Log(ELog, true);

			// 예외 기록
			TLog.logException(e);
		} finally
		{
			// 쓰레드 종료
			Log(name + ": 끊김 " + GetAddrAndPort(), true);

			// Removes only this socket's entry, which may already be gone after an eviction or a
			// server shutdown.
			synchronized (mActivity.WifiThreads)
			{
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

	// 쓰레드 중지
	public synchronized void quit()
	{
		// Closing the socket makes a blocked readLine fail, so the loop ends without waiting for
		// the next timeout.
		loop = false;
		Socket _sock = sock;
		Utils.ForceClose(_sock);
	}
	
	// 패킷size 체크
	static boolean isPacketSizeOk(int size)
	{
		// Returns true for exactly six sizes: 6, 16, 20, 25, 27 and 512.
		boolean rval = false;
		switch (size)
		{
			case 25:
			case 27:
			case 6:
			case 16:
			case 20:
			case 512:
				rval = true;
		}
		return rval;
	}

	// 체크섬 계산
	static int calcChksum(String str, int pos, int len)
	{
		// Two's complement of the character sum, truncated to 8 bits. Example: "AB" sums to 131,
		// giving 125 (0x7D).
		int sum = 0;
		for (int i = 0; i < len; i++)
		{
			sum += str.charAt(pos + i);
		}
		return (~sum + 1) & 0xFF;
	}

	// 체크섬 테스트
	static boolean isChksum(String str)
	{
		// 체크섬 위치 구함 (끝에서 4글자)
		int sumpos = str.length() - 4;
		// Compares the two characters at length-4 and length-3 with the uppercase hex of the
		// checksum of everything before them; a sum of 0x7D must read "7D". The string needs at
		// least 4 characters.
		int sum = calcChksum(str, 0, sumpos);
		int hi = sum >>> 4;
		int lo = sum & 15;
		char hich = (char) (hi + (hi < 10 ? (int) '0' : (int) 'A' - 10));
		char loch = (char) (lo + (lo < 10 ? (int) '0' : (int) 'A' - 10));

		// 테스트
		boolean Ok = (str.charAt(sumpos + 0) == hich && str.charAt(sumpos + 1) == loch);
		return Ok;
	}
}
