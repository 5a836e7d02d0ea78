// Stand-in for the speed/pitch player no registry serves: decodes with MediaExtractor/MediaCodec, runs the PCM through SpeedPitchProcessor, plays it with AudioTrack.
package speedpitch;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import de.calbeto.musicfolderplayer.donatg.PlayerService;
import de.calbeto.musicfolderplayer.donatg.SpeedPitchProcessor;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SpeedPitchPlayer implements Runnable {
	private final PlayerService service;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String path;
	private MediaExtractor extractor;
	private MediaCodec codec;
	private AudioTrack track;
	private SpeedPitchProcessor processor;
	private PowerManager.WakeLock wakeLock;
	private Thread thread;
	private volatile boolean playing;
	private volatile long positionUs;
	private volatile int seekMs = -1;
	private int durationMs, sampleRate, channels;
	private float speed = 1f, pitch = 1f, left = 1f, right = 1f;
	private boolean pitchCorrection;

	public SpeedPitchPlayer(Context context, PlayerService service) {
		this.service = service;
	}

	/** Data source. */
	public void setDataSource(String path) {
		this.path = path;
	}

	/** Wake mode, held while playing. */
	public void setWakeMode(Context context, int mode) {
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(mode, "SpeedPitchPlayer");
		wakeLock.setReferenceCounted(false);
	}

	/** Synchronous prepare. */
	public void prepare() throws IOException {
		reset();
		extractor = new MediaExtractor();
		extractor.setDataSource(path);
		MediaFormat format = null;
		for (int t = 0; t < extractor.getTrackCount() && format == null; t++) {
			if (extractor.getTrackFormat(t).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
				extractor.selectTrack(t);
				format = extractor.getTrackFormat(t);
			}
		}
		if (format == null) {
			throw new IOException("No audio track in " + path);
		}
		sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		durationMs = format.containsKey(MediaFormat.KEY_DURATION) ? (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000) : 0;
		codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
		codec.configure(format, null, null, 0);
		codec.start();
		processor = newProcessor();
		int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT), 16384);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.setStereoVolume(left, right);
		positionUs = 0;
	}

	private SpeedPitchProcessor newProcessor() {
		SpeedPitchProcessor p = new SpeedPitchProcessor(sampleRate, channels);
		p.setSpeed(speed);
		p.setPitch(pitchCorrection ? 1f : pitch);
		return p;
	}

	/** Start. */
	public synchronized void start() {
		if (track == null || playing) {
			return;
		}
		playing = true;
		track.play();
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		thread = new Thread(this);
		thread.start();
	}

	/** Pause. */
	public synchronized void pause() {
		halt();
		if (track != null) {
			track.pause();
		}
	}

	/** Stop. */
	public synchronized void stop() {
		halt();
		if (track != null) {
			track.stop();
		}
	}

	private void halt() {
		playing = false;
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {}
		}
		thread = null;
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/** Reset to the idle state. */
	public synchronized void reset() {
		halt();
		try {
			if (codec != null) {
				codec.stop();
				codec.release();
			}
			if (extractor != null) {
				extractor.release();
			}
			if (track != null) {
				track.release();
			}
		} catch (Exception e) {}
		codec = null;
		extractor = null;
		track = null;
	}

	/** Release. */
	public void release() {
		reset();
	}

	/** Is playing. */
	public boolean isPlaying() {
		return playing;
	}

	/** Position in ms. */
	public int getCurrentPosition() {
		return (int) (positionUs / 1000);
	}

	/** Duration in ms. */
	public int getDuration() {
		return durationMs;
	}

	/** Volume left/right. */
	public void setVolume(float left, float right) {
		this.left = left;
		this.right = right;
		if (track != null) {
			track.setStereoVolume(left, right);
		}
	}

	/** Seek in ms. */
	public void seekTo(int ms) {
		seekMs = ms;
		positionUs = ms * 1000L;
	}

	/** Speed. */
	public void setPlaybackSpeed(float speed) {
		this.speed = speed;
		if (processor != null) {
			processor.setSpeed(speed);
		}
	}

	/** Pitch. */
	public void setPlaybackPitch(float pitch) {
		this.pitch = pitch;
		if (processor != null) {
			processor.setPitch(pitchCorrection ? 1f : pitch);
		}
	}

	/** Pitch correction: keeps the pitch at 1.0. */
	public void setPitchCorrection(boolean enabled) {
		pitchCorrection = enabled;
		setPlaybackPitch(pitch);
	}

	public int getAudioSessionId() {
		return track != null ? track.getAudioSessionId() : -1;
	}

	@Override
	public void run() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		byte[] pcm = new byte[16384];
		byte[] out = new byte[16384];
		boolean inputDone = false;
		try {
			while (playing) {
				if (seekMs >= 0) {
					extractor.seekTo(seekMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					codec.flush();
					processor = newProcessor();
					seekMs = -1;
					inputDone = false;
				}
				if (!inputDone) {
					int in = codec.dequeueInputBuffer(10000);
					if (in >= 0) {
						int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
						inputDone = n < 0;
						codec.queueInputBuffer(in, 0, Math.max(n, 0), inputDone ? 0 : extractor.getSampleTime(),
								inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						extractor.advance();
					}
				}
				int index = codec.dequeueOutputBuffer(info, 10000);
				if (index < 0) {
					continue;
				}
				ByteBuffer buffer = codec.getOutputBuffer(index);
				if (pcm.length < info.size) {
					pcm = new byte[info.size];
				}
				buffer.position(info.offset);
				buffer.get(pcm, 0, info.size);
				codec.releaseOutputBuffer(index, false);
				boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				if (info.size > 0) {
					positionUs = info.presentationTimeUs;
				}
				processor.putBytes(pcm, info.size);
				if (end) {
					processor.flush();
				}
				for (int n; (n = processor.readBytes(out, out.length)) > 0; ) {
					track.write(out, 0, n);
				}
				if (end) {
					playing = false;
					positionUs = durationMs * 1000L;
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							service.onCompletion(null);
						}
					});
				}
			}
		} catch (Exception e) {
			playing = false;
		}
	}
}
