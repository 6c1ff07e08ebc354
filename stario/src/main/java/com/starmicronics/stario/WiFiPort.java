/*
 * Drives a networked printer. OpenPort sends a UDP discovery packet to port 9100 until a reply
 * naming one of this host's addresses arrives, then connects a TCP socket to the same port.
 * retreiveStatus polls status over UDP in the same way and caches the parsed result in asbStatus.
 * beginCheckedBlock and endCheckedBlock bracket a job over the TCP stream: they write fixed
 * command sequences and poll the replies through readSocket, checking status over UDP while they
 * wait so that an offline printer aborts the wait. Discovery and status polling stop at the
 * timeOut deadline, and the block methods never wait less than ten seconds.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeoutException;

class WiFiPort extends TCPPort
{
	/**
	 * Host part of portName, set by OpenPort. retreiveStatus calls OpenPort when the socket is not
	 * connected, so this is filled in before it is used as the UDP target.
	 */
	String ipAddress;
	/**
	 * Size of every receive buffer here. Neither the UDP scans nor the TCP reads look past it.
	 */
	static final int BUFFER_SIZE = 512;

	public WiFiPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException
	{
		super(portName, portSettings, ioTimeoutMillis);
	}

	/**
	 * Polls status over UDP until timeOut has passed. Each round binds a new datagram socket to
	 * local port 9100, sends the request, waits 100 ms for a reply, closes the socket and then
	 * sleeps. A reply is accepted once the seven-byte key is found in it. The nine bytes starting
	 * fourteen bytes after the key become the raw status, which Util.BuildParsedStatus parses. A
	 * clone of that status is cached in asbStatus and returned. Bind, send and receive errors,
	 * interrupts and reaching the deadline all throw StarIOPortException.
	 */
	public synchronized StarPrinterStatus retreiveStatus()
			throws StarIOPortException
	{
		StarPrinterStatus status = new StarPrinterStatus();

		if (!portConnection.isConnected())
		{
			OpenPort();
		}

		byte[] rcvBuffer = new byte[BUFFER_SIZE];
		byte[] command = {0x00, 0x00, 0x30, 0x00, 0x23, (byte) 0x8c, 0x00, 0x05, 0x30, 0x00, 0x00, 0x00, 0x00};
		byte[] key = {0x00, 0x00, 0x31, 0x00, 0x23, (byte) 0x8c, 0x00};
		byte[] tmp = new byte[7];

		// This is a deadline, not a start time, and the loop runs while it lies in the future. The
		// body always runs once, so a timeOut of zero still makes one attempt.
		long startTime = System.currentTimeMillis() + timeOut;

		InetAddress targetAddress = null;
		try
		{
			targetAddress = InetAddress.getByName(this.ipAddress);
		} catch (UnknownHostException e1)
		{
			throw new StarIOPortException(e1.getMessage());
		}
		DatagramPacket datagramPacket = new DatagramPacket(command, command.length, targetAddress, 9100);

		DatagramSocket skt = null;
		do
		{
			try
			{
				skt = new DatagramSocket(9100);
				skt.setSoTimeout(100); // 100ms待って応答が来なければ再びポーリングする
				skt.send(datagramPacket);
			} catch (IOException e1)
			{
				if (skt != null)
				{
					skt.close();
					skt = null;
				}
				throw new StarIOPortException(e1.getMessage());
			}

			DatagramPacket dp = new DatagramPacket(rcvBuffer, BUFFER_SIZE);

			try
			{
				skt.receive(dp);

				byte[] pkt = dp.getData();
				// getData returns the whole 512-byte buffer, so pktLen starts at 512 and drops by
				// one per offset. The scan stops once pktLen is below 23, which covers offsets 0
				// through 489 and keeps the nine-byte copy at i + 14 inside the buffer.
				int pktLen = pkt.length;
				boolean loopFlag = true;

				for (int i = 0; loopFlag; i++)
				{
					loopFlag = pktLen >= 23;

					if (loopFlag)
					{
						System.arraycopy(pkt, i, tmp, 0, 7);
						pktLen -= 1;

						if (Arrays.equals(tmp, key))
						{
							System.arraycopy(pkt, i + 14, status.raw, 0, 9);
							status.rawLength = 9;
							Util.BuildParsedStatus(status);
							this.asbStatus = (StarPrinterStatus) status.clone();
							return this.asbStatus;
						}
					}
				}

			} catch (SocketTimeoutException e)
			{
			}
			catch (IOException e) {
				throw new StarIOPortException(e.getMessage());
			} 
            finally {
                // Closing here frees local port 9100 before the next round binds it again, whether
                // the receive succeeded, timed out or failed.
                skt.close();
                skt = null;
            }

			Random random = new Random();
			// nextInt(300) yields 0 to 299, so each pause is 300 to 599 ms. Adding the 100 ms
			// receive wait, a round takes roughly 400 to 700 ms.
			int value = 300 + random.nextInt(300);
			try
			{
				Thread.sleep(value);
			} catch (InterruptedException e)
			{
				// Interrupted: keep the interrupt and stop retrying.
				Thread.currentThread().interrupt();
				throw new StarIOPortException(e.getMessage());
			}

		} while (startTime > System.currentTimeMillis());

		throw new StarIOPortException("Couldn't get printer status because device is busy.");
	}

	/**
	 * Starts a checked block in three stages. It rejects an offline printer, writes a fixed
	 * command and waits for its seven-byte echo, then writes beginCommand and polls until
	 * Util.CheckETBCounterStatus reports zero. The fifth byte of the echo is not compared; it is
	 * passed to Util.CheckBtnSecurityTimeout, and a nonzero result becomes endCheckedBlockTimeout
	 * for endCheckedBlock. Offline status, I/O errors and a stage that exceeds its timeout all
	 * throw StarIOPortException.
	 */
	public synchronized StarPrinterStatus beginCheckedBlock()
            throws StarIOPortException {
        boolean flgOfOK = false;
        int longWaitTime = 10000;// 10000m秒
        StarPrinterStatus status;

        //-----ここから　プリンターステータスの取得 -----//
        status = retreiveStatus();
        if (status.offline) {
            throw new StarIOPortException("Failed because printer is offline.");
        }
        //-----ここまで プリンターステータスの取得 -----//

        //-----ここから　ASBモード設定のリセットコマンド発行 -----//
        byte[] cmd_clrASB = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1B, 0x23, 0x2C, 0x31, 0x0A, 0x00};
        try {
            this.writePort(cmd_clrASB, 0, cmd_clrASB.length);
        } catch (StarIOPortException e1) {
            throw new StarIOPortException(e1.getMessage());
        }
        //-----ここまで　ASBモード設定のリセットコマンド発行 -----//

        //-----ここから　ASBモード試行 -----//

		// タイムアウトの設定(最低10000[ms])
        int timeout;
        // timeout is the larger of timeOut and 10000 ms: a timeOut of 3000 waits 10000 ms, and one
        // of 15000 waits 15000 ms. Both waiting stages use it.
        if (timeOut > longWaitTime) {
            timeout = timeOut;
        }else{
            timeout = longWaitTime;
        }
        byte[] bufRead = new byte[BUFFER_SIZE];
        int sizeLen = 0;
        long tmStartTime = System.currentTimeMillis();
        // Index 4 stays zero and is skipped in the comparison below, so any value is accepted at
        // that position.
        byte[] check_seq = new byte[7];
        check_seq[0] = 0x1b;
        check_seq[1] = 0x23;
        check_seq[2] = 0x2c;
        check_seq[3] = 0x31;
        check_seq[5] = 0x0a;
        check_seq[6] = 0x00;
        int startPos = 0;
        int rcvPos = 0;
        int receivedByte = 0;
        try {
            do {
                // Reading only when available() is positive keeps each pass from blocking. rcvPos
                // appends after earlier bytes, so an echo split across reads is still matched.
                if (inStream.available() > 0) {
                    receivedByte = inStream.read(bufRead, rcvPos, bufRead.length - rcvPos);
                    rcvPos += receivedByte;
                    sizeLen += receivedByte;
                }
                // sizeLen counts the bytes from startPos that are not yet ruled out. Each mismatch
                // slides the window by one byte, and the loop waits for more data once fewer than
                // seven bytes remain. On a match, startPos points at the first byte of the echo.
                while (sizeLen >= check_seq.length) {
                    if (bufRead[startPos    ] == check_seq[0]
                            && bufRead[startPos + 1] == check_seq[1]
                            && bufRead[startPos + 2] == check_seq[2]
                            && bufRead[startPos + 3] == check_seq[3]
                            && bufRead[startPos + 5] == check_seq[5]
                            && bufRead[startPos + 6] == check_seq[6]) {
                        //成功したら
                        flgOfOK = true;
                        break;
                    } else {
                        startPos++;
                        sizeLen--;
                    }
                }

                if (flgOfOK == true) break;
                // The TimeoutException is only a local signal; the catch below turns it into a
                // StarIOPortException with the same message.
                if (System.currentTimeMillis() - tmStartTime > timeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }

                try {
                    // An interrupt here is swallowed and the wait goes on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (true);
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }
        //-----ここまで　ASBモード試行 -----//

        //-----ここから　タイムアウト時間を更新 -----//
        byte	btnSec = bufRead[startPos + 4];

        byte[] ary = {btnSec};

        //タイムアウト時間を設定（0以外が返ったときのみ設定を行う）
        int to = Util.CheckBtnSecurityTimeout(ary, timeOut);
        if (to != 0) 	endCheckedBlockTimeout = to;

        //-----ここまで　タイムアウト時間を更新 -----//

        //-----ここから　ETBカウンタの確認 -----//
        byte[] beginCommand = {0x1b, 0x2a, 0x72, 0x42,
                            0x1b, 0x1d, 0x03, 0x04, 0, 0,
                            0x1b, 0x1d, 0x03, 0x02, 0, 0,
                            0x1b, 0x1d, 0x03, 0x00, 0, 0};

        writePort(beginCommand, 0, beginCommand.length);

        byte[] bufRead2 = new byte[BUFFER_SIZE];
        long tmStartTime2 = System.currentTimeMillis();
        byte[] queryCounterCommand = {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};

        do {
            // If one pass reads fewer than eight bytes, those bytes are dropped without a new
            // query. A full reply whose counter is not zero triggers a fresh counter query.
            if (readSocket(bufRead2, 0, bufRead2.length) >= 8) {
                if (Util.CheckETBCounterStatus(bufRead2) == 0) {
                    // カウンタが0になったのでカウンタをクリアして終了
                    byte[] sndBuf = {0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00};
                    writePort(sndBuf, 0, sndBuf.length);
                    return status;
                }
                // カウンタを再度問い合わせる
                writePort(queryCounterCommand, 0, queryCounterCommand.length);
            }

            // Polling status on each pass stops the wait early when the printer goes offline. The
            // latest result is what gets returned.
            status = retreiveStatus();
            if (status.offline) {
                throw new StarIOPortException("Failed because printer is offline before Print End counter is zero.");
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while ((System.currentTimeMillis() - tmStartTime2) <= timeout);
        //-----ここまで　ETBカウンタの確認 -----//

        throw new StarIOPortException("There was no response of the printer within the timeout period.");
    }
	
	/**
	 * Ends a checked block. It writes a fixed three-command sequence, then every 200 ms checks
	 * status over UDP and scans the bytes from readSocket for the counter reply. When that reply's
	 * seventh byte is 1, it returns the status from that pass. It waits endCheckedBlockTimeout ms
	 * when that value exceeds 10000, and 10000 ms otherwise.
	 */
	public StarPrinterStatus endCheckedBlock() throws StarIOPortException
	{
		byte[] writeBuffer = new byte[] {0x1B, 0x1D, 0x03, 0x01, 0x00, 0x00,
										 0x1B, 0x1D, 0x03, 0x04, 0x00, 0x00,
										 0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00};
		writePort(writeBuffer, 0, writeBuffer.length);

		// バッファの設定
		byte[] readBuffer = new byte[BUFFER_SIZE];
		byte[] writeBuffer2 = new byte[] {0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00};

		// タイムアウト値を取得
		int timeout;
		if (endCheckedBlockTimeout > 10000) {
			timeout = endCheckedBlockTimeout;
		} else {
			// endCheckedBlockTimeout の値が 0 でも10秒間はポーリングする
			timeout = 10000;
		}
		long startTime = System.currentTimeMillis();
		do {
			// 問い合わせ
			StarPrinterStatus status = retreiveStatus();
			if (status.offline) {
				throw new StarIOPortException("Failed because printer is offline before Print End counter is updated.");
			}

			int readPoint = 0;
			// Bytes read here are consumed from the stream. Because the counter reply is eight
			// bytes long, the scan needs at least eight unread bytes from readPoint.
			int numberOfBytesRead = readSocket(readBuffer, 0, readBuffer.length);
			while (numberOfBytesRead >= 8) {
				// byte値のなかでもステータスには一部固定が取れない箇所があるのでマスク処理してチェックがとれるステータスの部分だけを判定する
				if ((readBuffer[readPoint] & 0x91) == 0x01
						&& (readBuffer[readPoint + 1] & 0x91) == 0x80
						&& (readBuffer[readPoint + 2] & 0x91) == 0x00
						&& (readBuffer[readPoint + 3] & 0x91) == 0x00
						&& (readBuffer[readPoint + 4] & 0x91) == 0x00
						&& (readBuffer[readPoint + 5] & 0x91) == 0x00
						&& (readBuffer[readPoint + 6] & 0x91) == 0x00) {
					// ステータスはヘッダから求めたサイズ分読み飛ばす
					int statusSize = ((readBuffer[readPoint] & 0x20) >> 2) + ((readBuffer[readPoint] & 0x0E) >> 1);
					// The block size comes from bits of the header byte. For 0x23, (0x20 >> 2) +
					// (0x02 >> 1) = 8 + 1 = 9, so nine bytes are skipped as one status block.
					readPoint += statusSize;
					numberOfBytesRead -= statusSize;
					continue;
				}
				// The counter reply is 1B 1D 03 00 00 00, then the counter byte, then 00. Any
				// other byte at readPoint is skipped one at a time.
				if (readBuffer[readPoint] != 0x1B
						|| readBuffer[readPoint + 1] != 0x1D
						|| readBuffer[readPoint + 2] != 0x03
						|| readBuffer[readPoint + 3] != 0x00
						|| readBuffer[readPoint + 4] != 0x00
						|| readBuffer[readPoint + 5] != 0x00
						|| readBuffer[readPoint + 7] != 0x00) {
					readPoint++;
					numberOfBytesRead--;
					continue;
				}
				// カウンタが更新されていれば終了
				if (readBuffer[readPoint + 6] == 0x01) {
					return status;
				}
				// カウンタを再度問い合わせる
				writePort(writeBuffer2, 0, writeBuffer2.length);
				// After a re-query the scan stops. The rest of this batch is dropped, and the
				// answer is looked for on the next pass.
				break;
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (System.currentTimeMillis() - startTime <= timeout);

		throw new StarIOPortException("There was no response of the printer within the timeout period.");
	}

	/**
	 * Opens the TCP connection only after UDP discovery succeeds. The socket is created and bound
	 * to an ephemeral local port first, because that port number goes into the discovery packet.
	 * The packet is resent about every 400 to 700 ms until timeOut elapses. If no reply arrives,
	 * the socket is closed and an exception is thrown; otherwise it connects to port 9100 with
	 * timeOut as the limit and wraps the streams that the read and write methods use.
	 */
	protected synchronized void OpenPort() throws StarIOPortException
	{
		// IPアドレスを抽出
		try
		{
			// Drops the first four characters of portName. A name shorter than four characters
			// throws IndexOutOfBoundsException, which is rethrown as StarIOPortException.
			this.ipAddress = portName.substring(4);
		} catch (IndexOutOfBoundsException ex)
		{
			throw new StarIOPortException(ex.getMessage());
		}

		// ソケットインスタンス生成
		InetSocketAddress address;
		try
		{
			address = new InetSocketAddress(this.ipAddress, 9100);

			this.portConnection = new Socket();
			// timeOut also becomes the read timeout for blocking reads on this socket.
			this.portConnection.setSoTimeout(this.timeOut);
			this.portConnection.setKeepAlive(doKeepAlive);
			this.portConnection.setTcpNoDelay(tcpNoDelay);
			this.portConnection.setReuseAddress(true);

			// ソケットにアドレスを割り当て
			this.portConnection.bind(null);

		} catch (IOException e)
		{
			throw new StarIOPortException(e.getMessage());
		}

		// 探索パケット作成
		// 初回チェックコマンド作成
		byte[] findFirst = {0x00, 0x00, 0x30, 0x00, 0x23, (byte) 0x8c, 0x00, 0x05, 0x31, 0x00, 0x00, 0x00, 0x0A};
		// The local port is split into high and low bytes: port 50000 gives 195 and 80, since 195
		// × 256 + 80 = 50000.
		findFirst[9] = (byte) (this.portConnection.getLocalPort() / 256);
		findFirst[10] = (byte) (this.portConnection.getLocalPort() % 256);

		boolean isSearchResponseReceived = false;	// 探索応答フラグ

		long startTime = System.currentTimeMillis() + this.timeOut;

		// 送信先アドレス作成
		InetAddress targetAddress = null;
		try
		{
			targetAddress = InetAddress.getByName(this.ipAddress);
		} catch (UnknownHostException e1)
		{
			throw new StarIOPortException(e1.getMessage());
		}

		// データグラムパケット
		DatagramPacket datagramPacket = new DatagramPacket(findFirst, findFirst.length, targetAddress, 9100);


		// 探索開始
		DatagramSocket skt = null;
		do
		{
			// 初回コマンド発行
			try
			{
				skt = new DatagramSocket(9100);
				skt.setSoTimeout(100);	// 100ms待って応答が来なければ再びポーリングする
				skt.send(datagramPacket);
			} catch (IOException e1)
			{
				if (skt != null)
				{
					skt.close();
					skt = null;
				}
				throw new StarIOPortException(e1.getMessage());
			}

			// パケットの受信確認
			byte[] rcvBuffer = new byte[BUFFER_SIZE];
			DatagramPacket dp = new DatagramPacket(rcvBuffer, BUFFER_SIZE);
			try
			{
				skt.receive(dp);					// パケット受信

				byte[] pkt = dp.getData();			// 受信パケットを byte[] に変換

				// パケットサイズが最小サイズ以上の場合のみ判定する
				if (pkt.length >= 23) {
					boolean isValidSource = false;	// 有効な送信元か否かの判定フラグ

					// Bytes 8 to 11 of the reply are compared with every address of every local
					// interface. Only a four-byte IPv4 address can equal them, so a reply naming
					// another host is ignored and the search goes on.
					byte[] myAddress = new byte[4];
					myAddress[0] = pkt[8];
					myAddress[1] = pkt[9];
					myAddress[2] = pkt[10];
					myAddress[3] = pkt[11];

					Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
					while (ifaces.hasMoreElements()) {
						NetworkInterface Elem = ifaces.nextElement();
						Enumeration<InetAddress> eAllAddress = Elem.getInetAddresses();
						while(eAllAddress.hasMoreElements()){
							InetAddress address1 = eAllAddress.nextElement();
							byte[] sendedSource = address1.getAddress();	// 自端末のIPアドレスの取得
							if (Arrays.equals(myAddress, sendedSource)) {	// 受信パケットのIPアドレス部分が自端末のIPアドレスと一致しているかどうか
								isValidSource = true;
							}
							// This break leaves only the inner loop. The remaining interfaces are
							// still walked, but they cannot clear the flag.
							if (isValidSource == true) break;
						}
					}

					// 受信したパケットが有効な送信元の場合は、取得成功として次へ
					if (isValidSource == true) {
						isSearchResponseReceived = true;
					}
				}
			} catch (SocketTimeoutException e)
			{
				// 受信タイムアウトの場合、なにもしない
			} catch (IOException e) {
				throw new StarIOPortException(e.getMessage());
			}
			finally {
				skt.close();
				skt = null;
			}

			// リトライチェック
			if ( isSearchResponseReceived == false ) {
				// 次の探索コマンドの開始までに300ミリ秒から600ミリ秒の間でランダムにウェイトを置く
				Random random = new Random();
				int value = 300 + random.nextInt(300);
				try
				{
					Thread.sleep(value);
				} catch (InterruptedException e)
				{
				}
			} else {
				// 探索応答を受け取ったのでループを抜ける
				break;
			}

			// 接続試行時間の判定
		} while (startTime > System.currentTimeMillis());

		if (isSearchResponseReceived == false) {
			// The bound, unconnected socket is closed; the next open makes a new one.
			try
			{
				this.portConnection.close();
			} catch (IOException e)
			{
			}
			throw new StarIOPortException("Device is busy.");
		}

		// ソケット接続確立・I/Oストリーム利用準備
		try
		{
			// connect uses the socket bound above, so the connection runs from the local port that
			// was announced in the discovery packet.
			this.portConnection.connect(address, this.timeOut);
			this.outStream = new DataOutputStream(portConnection.getOutputStream());
			this.inStream = new DataInputStream(portConnection.getInputStream());

		} catch (UnknownHostException e)
		{
			throw new StarIOPortException("Cannot connect to printer.");
		} catch (IOException e)
		{
			throw new StarIOPortException("Printer might be power off.");
		}

		// NICネーム設定
		this.NicName = "DK-AirCash-W";
	}
	
	/**
	 * Reads without blocking. It returns 0 when nOffset + size exceeds the buffer, when reopening
	 * a disconnected port fails, or on an I/O error, even if some bytes were already read.
	 * Otherwise it reads only while available() reports data, so it returns once the stream is
	 * drained, possibly with fewer than size bytes or none.
	 */
	public synchronized int readSocket( final byte[] readBuffer , int nOffset , int size){
		if(readBuffer.length < nOffset + size) return 0;
		if( !this.portConnection.isConnected() ){
			try{
				this.OpenPort();
			}catch(StarIOPortException e){
				return 0;
			}
		}

		int totalReadSize = 0;
		try{
			while(size - totalReadSize > 0){
				if( inStream.available() == 0 ) break;
				int readSize = inStream.read( readBuffer , nOffset + totalReadSize, size - totalReadSize ); 
				totalReadSize += readSize;
			}
		} catch (IOException e) {
			return 0;
		}
		return totalReadSize;
	}
}
