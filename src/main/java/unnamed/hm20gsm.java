/*
 * Feeds media frames to an hm20gsmtask player and reports its state back through notifyStatus and
 * setPlayState. Data frames (media type 0) are opened on the player and optionally started.
 * consumeFrame then blocks, polling every 100 ms, until update sets dataConsumed or error; update
 * runs as the Observer of the player's status codes. Command frames (media type 2) only change the
 * caching, autostart and loop settings used by the next data frame. init or start must create the
 * player first, and once noAudioDevice is set, consumeFrame, verifyPlayer and sendCommand return
 * -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Observable;
import java.util.Observer;

public class hm20gsm extends hm20player implements Observer {

	public hm20gsmtask player;
	
	public byte trackID;
	public boolean autostart = true;
	public boolean gsmCached = true;
	public boolean disableLoopAfterStop = false;
	public int loops = 1;
	public boolean streaming = false;
	public boolean dataConsumed = false;
	public boolean error = false;
	public boolean noAudioDevice = false;
	public int dataRead; //bytes read from last gsm data packet
	
	@Override
	public int consumeFrame(byte trackID, int timestamp, byte mediaType, short flags, int bytes, int length, DataInputStream d) {	
		
		this.trackID = trackID;
		
		if (noAudioDevice) return -1;
		
		// In cached mode a packet already consumed is not reopened; 0 reports nothing read, and
		// endOfData reports true for the same condition.
		if (gsmCached && dataConsumed) return 0;
		
		//*** instance ready for next data packet ***
		dataConsumed = false;
		error = false;
		//***
		
		dataRead = bytes;

		if (mediaType == 0) {  //***** DATA ********
			
			notifyState(this, 4, 0);
			
			// Only -3 counts as a successful open; any other code ends the frame with -1 before
			// playback is started.
			int s = gsmCached ? player.openLooped(d, bytes, loops, disableLoopAfterStop) : player.open(d, bytes);
			
			if (s != -3) return -1;
			
			if (autostart) sendCommand(1);
			
			while (!dataConsumed && !error) {  //wait until this packet was consumed or an error occurred
				try {
					Thread.sleep(100);  //10 times / sec
				} catch (Exception e) {
					error = true;  //interrupted -> terminating here
				}
			}
			
			if (error) return -1;
			
			// The player may read fewer bytes than offered, so dataRead, refreshed from
			// getBytesRead in update, caps the result; e.g. 1000 offered and 640 read returns 640.
			return (dataRead < bytes) ? dataRead : bytes;
		
		} else if (mediaType == 2) {  //***** COMMAND ********

			int consumed = 0;  //bytes of the command block read so far
			
			try {
				// Each record is a 2-byte command, 2 skipped bytes and its parameters; parsing
				// stops once fewer than 4 unread bytes remain, and any read failure returns -1.
				while (consumed < bytes - 4) {
					short command = d.readShort(); consumed += 2;
					d.skipBytes(2); consumed += 2;
					
					switch (command) {
					case 0: { // set caching mode
						streaming = false;
						
						byte param = (byte) (d.readByte() & 0x01);
						if (param == 0) gsmCached = false;  //uncached streaming data
						else if (param == 1) gsmCached = true;  //cached gsm data
						else if (param == 2) streaming = true;
						break;
					}
					
					case 1: { // set autoplay after open data
						byte param = (byte) (d.readByte() & 0x01);
						autostart = (param == 1);
						break;
					}

					case 2: { // set loop count and loop-after-stop flag
						// This case reads three parameter bytes and counts them itself, so
						// continue skips the shared one-byte increment; one such record consumes 7
						// bytes.
						short param = d.readShort();
						loops = param;
						param = (byte) (d.readByte() & 0x01);
						disableLoopAfterStop = (param == 1);
						consumed += 3;						
						continue;
					}
					
					// Unknown commands are taken to carry no parameters, so only their 4 header
					// bytes are counted.
					default:
						continue;  //no parameter byte
					}
					
					consumed++;  //add 1 byte for the parameter
				}
			} catch (Exception e) {
				return -1;
			}
			
			return bytes;
		}
		
		return 0;
	}
	
	@Override
	public void destroy() {
		if (player != null) {
			player.dispose();
			player = null;
		}
	}
	
	@Override
	public boolean endOfData(byte trackID){
		
		return (gsmCached && dataConsumed);
	}
	
	@Override
	public int verifyPlayer() {
		
		if (noAudioDevice) return -1; //no change allowed anymore
		
		// Anything but -3 from stop leaves the player drained and this instance flagged as failed.
		int s = player.stop();
		if (s != -3) {
			player.drain();
			error = true;  //inoperable
			return -1;
		}
		return 0;
	}

	@Override
	public int sendCommand(int i) {
		
		if (noAudioDevice) return -1; 
		
		int s;
		
		if (i == 0){  //pause
			
			s = player.getState();
			if (s == -11)
				return 0;  //item not changed
			
			s = player.drain();
			if (s == -3)
				return 0;  //item not changed
		
		} else if (i == 1) {  //play
			
			int state = player.getState();
            
			// Play is not requested when an uncached stream is in any state but -12, or unconsumed
			// cached data is in state -11; only the play state and status are updated.
			if (!gsmCached && state != -12 ||
				gsmCached && !dataConsumed && state == -11) {
				setPlayState(1);
				notifyStatus(this, 512, 0);
				return 0;  //stream already playing or playback was set to be started
			}
			s = player.play();
			if (s != -3) {
				// -7 means no audio device and disables this instance for good; other failures
				// drain the player.
				if (s == -7)  {
					noAudioDevice = true;
					notifyStatus(this, 896, 0);
					System.out.println("No audio device available. Free audio device and restart the browser.");
				} else {
					player.drain();
				}
				error = true;
				return -1;
			}
			return 0;
			
		} else if (i == 2){  //resume
			// Outside state -13, consumed cached data is played again, while any other case only
			// sets the play state; in state -13 the player is drained instead.
			if (player.getState() != -13) {

				if (noAudioDevice) return -1; 
				
				if (gsmCached && dataConsumed){
					s = player.play();
					if (s != -3) {
						if (s == -7) {
							noAudioDevice = true;
							System.out.println("No audio device available. Free audio device and restart the browser.");
						}
						error = true;
						return -1;
					}
					return 0;
				}
				else {
					setPlayState(1);
					return 0;
				}
			}
			
			s = player.drain();
			if (s == -3)
				return 0;
			
		} else return 0;  //not available
		
		// Reached when the drain in pause or in resume returns anything but -3.
		error = true;
		setPlayState(0);  //no more playback possible
		
		return -1;
	}

	@Override
	public int init(hm20master master){
		super.init(master);
		
		player = new hm20gsmtask(this);  
		return 1;
	}

	@Override
	public boolean isGsmCached(){
		return gsmCached;
	}
	
	@Override
	public void start(){
		
		if (player == null) {
			player = new hm20gsmtask(this);
			dataConsumed = false;
			error = false;
			return;
		}
		
		// A consumed cached packet is replayed only when the player reports -17 and autostart is
		// set.
		if (gsmCached && dataConsumed) {  //plays if autostart is set
			if (player.getState() == -17 && autostart)
				sendCommand(1);			
		}
	}
	
	@Override
	public void stop(){

		if (player == null || player.getState() == -11) return;
		sendCommand(0);
	}
	
	@Override
	public void update(Observable o, Object arg) {
		
		// arg is expected to be an int array whose first element is the player's status code.
		int status = ((int[]) arg)[0];
		
		if (status == -22) {
			
			// -22 ends the wait in consumeFrame and records how many bytes the player read.
			dataRead = player.getBytesRead();
			dataConsumed = true;
			
		} else if (status == -23) {
			
			error = true;
			notifyStatus(this, 896, 512);
		
		} else if (status == -7) {
			
			noAudioDevice = true;
			error = true;
			notifyStatus(this, 896, 0);
			System.out.println("No audio device available. Free audio device and restart the browser.");
		
		} else if (status == -13) {
			
			// Buffering is reported as 256 for uncached non-streaming data and 384 otherwise.
			int s = !gsmCached && !streaming ? 256 :
															384;
			notifyStatus(this, 896, s);  //forward buffering
		
		} else if (status == -15)
			
			notifyStatus(this, 896, 768);
			
		else if (status == -17) {
			
			setPlayState(0);
			// In uncached mode this status also ends the wait loop in consumeFrame.
			if (!gsmCached) {
				dataRead = player.getBytesRead();
				dataConsumed = true;
			}
			notifyStatus(this, 896, 512);
		}
	}
}
