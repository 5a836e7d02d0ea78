/*
 * Changes the speed, pitch, playback rate and volume of interleaved 16-bit PCM audio. Callers push
 * data with putSamples or putBytes and read results with readBytes; flush pads with silence to
 * push out the tail. Each put appends to the input buffer and runs applyEffects. That step first
 * changes tempo (speed/pitch) by detecting pitch periods and adding blended periods, then shifts
 * the pitch per period or resamples by rate times pitch, then scales volume. Buffers count frames,
 * one sample per channel, and grow by half their capacity plus the frames needed.
 */
package de.calbeto.musicfolderplayer.donatg;

public class SpeedPitchProcessor {
	
    /**
     * Frame f of channel c sits at f*channels+c. Each *Frames count gives how many leading frames
     * are valid, and each *Capacity gives how many fit.
     */
    private short[] inputBuffer;
    private short[] outputBuffer;
    private short[] rateBuffer;
    /**
     * Downsampled mono values for the coarse period search, chunkSize long.
     */
    private short[] averages;
    private int inputCapacity;
    private int inputFrames;
    private int rateFrames;
    private int rateCapacity;
    private int outputCapacity;
    private int outputFrames;
    private int channels;
    private int sampleRate;
    
    // Pitch:
    private int minPeriod;
    /**
     * minPeriod and maxPeriod bound the periods searched, from 400 Hz down to 65 Hz expressed in
     * frames; at 44100 Hz they are 110 and 678.
     */
    private int maxPeriod;
    /**
     * Twice maxPeriod, so a chunk always holds the two longest periods the search compares; at
     * 44100 Hz this is 1356.
     */
    private int chunkSize;
    /**
     * Frames still to pass through unchanged after an expand or compress step, spread over later
     * loop passes by pullPitchFrames.
     */
    private int skipFrames;

    /**
     * The last raw period and its match error, kept between calls so isPeriodStable can fall back
     * to the previous period.
     */
    private int prevPeriod;
    /**
     * When nonzero, detectPeriod uses a skipShift of 1 whatever the sample rate.
     */
    private int fixedPeriod;
    private int prevMinDiff;
    private float pitch;
    private float speed;
    private float rate;
    private float volume;
    
    // Rate:
    private int ratePosition;
    /**
     * ratePosition and ratePhase count output and input steps within one resampling cycle; both
     * return to 0 when the phase reaches the target rate.
     */
    private int ratePhase;
    /**
     * When true, rate and pitch are applied separately, pitch by period shifting; when false, the
     * default, pitch is folded into the resampling rate.
     */
    private boolean rateBeforePitch;
    
    /**
     * Returns a new array of frames*channels samples holding as much of the old content as fits;
     * the caller must store the result.
     */
    private short[] resizeBuffer(short[] buffer, int frames) {
        short[] newBuffer = new short[frames * channels];
        int toCopy = Math.min(buffer.length, frames * channels);
        for (int i=0; i<toCopy; i++) {
            newBuffer[i] = buffer[i];
        }    
        return newBuffer;
    }

    /**
     * Copies forward one sample at a time, so moving frames toward the start of the same array, as
     * the remove methods do, reads each source before overwriting it.
     */
    private void copyFrames(short[] outBuffer, int outIndex, short[] inBuffer, int inIndex, int frames) {
        for (int x=0; x<frames*channels; x++) {
            outBuffer[outIndex*channels+x] = inBuffer[inIndex*channels+x];
        }
    }

    /**
     * Multiplies in 4.12 fixed point and clamps to ±32767. For volume 0.5, fixedPointVolume is
     * 2048, so sample 1000 becomes 1000*2048>>12 = 500.
     */
    private void scaleSamples(short[] samples, int startIndex, int numSamples, float volume) {
        int fixedPointVolume = (int)(volume*4096.0f);
        int offset = startIndex * channels;
        int end = numSamples * channels + offset;
        for (int i = offset; i < end; i++) {
            int value = (samples[i]*fixedPointVolume) >> 12;
            if (value > 32767) {
                value = 32767;
            } else if (value < -32767) {
                value = -32767;
            }
            samples[i] = (short)value; 
        }
    }
        
    /**
     * The setters take effect on the next put, because applyEffects reads the fields on each call.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }
    
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /**
     * Restarts the resampling cycle so the new ratio begins from phase 0.
     */
    public void setRate(float rate) {
        this.rate = rate;
        this.ratePhase = 0;
        this.ratePosition = 0;
    }
    
    public void setVolume(float volume) {
    	this.volume = volume;
    }
    
    /**
     * Allocates each buffer for one chunk; capacities are in frames and array lengths in samples.
     */
    private void initialize(int sampleRate, int channels) {
        this.minPeriod = sampleRate/400;
        this.maxPeriod = sampleRate/65;
        this.chunkSize = this.maxPeriod*2;
        this.inputCapacity = this.chunkSize;
        this.inputBuffer = new short[this.chunkSize*channels];
        this.outputCapacity = this.chunkSize;
        this.outputBuffer = new short[this.chunkSize*channels];
        this.rateCapacity = this.chunkSize;
        this.rateBuffer = new short[this.chunkSize*channels];
        this.averages = new short[this.chunkSize];
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.ratePhase = 0;
        this.ratePosition = 0;
        this.prevPeriod = 0;
    }
    
    public SpeedPitchProcessor(int sampleRate, int channels) {
        this.initialize(sampleRate, channels);
        this.speed = 1.0f;
        this.pitch = 1.0f;
        this.volume = 1.0f;
        this.rate = 1.0f;
        this.ratePhase = 0;
        this.ratePosition = 0;
        this.rateBeforePitch = false;
        this.fixedPeriod = 0;
    }
    
    /**
     * Growth example: capacity 1356 with 1300 frames held and 100 more needed becomes 1356+678+100
     * = 2134.
     */
    private void ensureOutputCapacity(int frames) {
        if (this.outputFrames+frames > this.outputCapacity) {
            this.outputCapacity += (this.outputCapacity/2)+frames;
            this.outputBuffer = this.resizeBuffer(this.outputBuffer, this.outputCapacity);
        }
    }
    
    private void ensureInputCapacity(int frames) {
        if (this.inputFrames+frames > this.inputCapacity) {
            this.inputCapacity += (this.inputCapacity/2)+frames;
            this.inputBuffer = this.resizeBuffer(this.inputBuffer, this.inputCapacity);
        }
    }
    
    /**
     * The count here is the numSamples given to putSamples, but it is treated as frames, so shorts
     * must hold frames*channels values. A zero count returns before shorts is read, which lets
     * flush pass null.
     */
    private void writeShorts(short[] shorts, int frames) {
        if (frames == 0) {
            return;
        }
        this.ensureInputCapacity(frames);
        this.copyFrames(this.inputBuffer,this.inputFrames,shorts,0,frames);
        this.inputFrames += frames;
    }
    
    /**
     * Decodes little-endian 16-bit samples: the low byte is masked to 0..255 and the high byte
     * keeps its sign, so bytes 0x34, 0x12 give 0x1234. inputFrames grows by whole frames only.
     */
    private void writeBytes(byte[] bytes, int numBytes) {
        int frames = (numBytes / (2*this.channels));
        this.ensureInputCapacity(frames);
        int pos = this.inputFrames*this.channels;
        for (int i = 0; i + 1 < numBytes; i += 2) {
            this.inputBuffer[pos] = (short) ((bytes[i] & 0xFF) | (bytes[i + 1] << 8));
            pos++;
        }
        this.inputFrames += frames;
    }
    
    /**
     * Shifts the unconsumed frames to the front of the buffer.
     */
    private void removeInputFrames(int frames) {
        int remainingFrames = this.inputFrames-frames;
        this.copyFrames(
            this.inputBuffer, 0, 
            this.inputBuffer, frames, 
            remainingFrames
        );        
        this.inputFrames = remainingFrames;
    }
        
    /**
     * Copies frames onto the end of the output, growing it first.
     */
    private void appendOutput(short[] array, int offset, int frames) {
        this.ensureOutputCapacity(frames);
        this.copyFrames(this.outputBuffer, this.outputFrames, array, offset, frames);
        this.outputFrames += frames;
    }
    
    /**
     * Passes up to chunkSize of the pending skip frames from input to output unchanged and returns
     * how many, which the caller adds to its position.
     */
    private int pullPitchFrames(int offset) {
        int numFrames = this.skipFrames;
        if (numFrames > this.chunkSize) {
            numFrames = this.chunkSize;
        }
        this.appendOutput(this.inputBuffer, offset, numFrames);
        this.skipFrames -= numFrames;
        return numFrames;
    }
        
    /**
     * Moves as many whole frames as numBytes holds from the front of the output into bytes as
     * little-endian samples, shifts the rest forward and returns the bytes written. It returns 0
     * when the output is empty or numBytes is under one frame. For stereo, numBytes 10 reads 2
     * frames and returns 8.
     */
    public int readBytes(byte[] bytes, int numBytes) {
        int frames = (numBytes / (2*this.channels));
        if (this.outputFrames == 0 || frames == 0) {
            return 0;
        }
        int remainingFrames;
        if (this.outputFrames > frames) {
            remainingFrames = this.outputFrames-frames;
        } else {
            frames = this.outputFrames;
            remainingFrames = 0;
        }
        for (int x = 0; x < frames * this.channels; x++) {
            short value = this.outputBuffer[x];
            bytes[x << 1] = (byte) (value & 0xFF);
            bytes[(x << 1) + 1] = (byte) (value >> 8);
        }
        this.copyFrames(
            this.outputBuffer, 0, 
            this.outputBuffer, frames, 
            remainingFrames
        );
        this.outputFrames = remainingFrames;
        return frames * 2 * this.channels;
    }
    
    /**
     * Same as readBytes.
     */
    public int readBytesAll(byte[] bytes, int numBytes) {
        return this.readBytes(bytes, numBytes);
    }
    
    /**
     * Appends 2*chunkSize frames of silence so every real frame gets processed, then cuts the
     * output to the length the pending input should yield. Example: 1000 input frames, speed 2,
     * pitch 1, rate 1, with nothing else buffered, expect (1000/2+0)/1+0.5, so 500 frames.
     */
    public void flush() {
        int inputFrames = this.inputFrames;
        float tempo = this.speed / this.pitch;
        float finalRate = this.rate * this.pitch;
        int expectedOutputFrames = this.outputFrames + 
            (int)(((float)inputFrames / tempo + rateFrames) / finalRate + 0.5f);
        this.ensureInputCapacity(this.chunkSize * 2 + inputFrames);
        for (int x = 0; x < this.chunkSize * 2 * this.channels; x++) {
            this.inputBuffer[x + inputFrames * this.channels] = 0;
        }
        this.inputFrames += this.chunkSize * 2;
        this.putSamples(null, 0);
        // Frames past the expected count come from the padding and are dropped.
        if (this.outputFrames > expectedOutputFrames) {
            this.outputFrames = expectedOutputFrames;
        }					
        // Leftover input, skips and rate frames are cleared, but the output stays readable.
        this.inputFrames = 0;
        this.skipFrames = 0;
        this.rateFrames = 0;
    }
    
    /**
     * Same as flush.
     */
    public void drain() {
        this.flush();
    }
    
    public int availableFrames() {
        return this.outputFrames;
    }
    
    /**
     * Averages each run of `frames` consecutive frames across all channels into one value, giving
     * chunkSize/frames values. For stereo with frames 11, each value averages 22 samples.
     */
    private void computeAverages(short[] samples, int startIndex, int frames) {
        int i, j;
        int numValues = this.chunkSize / frames;
        int numCompress = frames*this.channels;
        int pos = startIndex*this.channels;
        for (j = 0; j < numValues; j++) {
            int value = 0;
            for (i = 0; i < numCompress; i++) {
                value += samples[j*numCompress+pos+i];
            }
            value /= numCompress;
            this.averages[j] = (short)value;
        }
    }

    /**
     * Tries each lag i from minPeriod to maxPeriod, summing the absolute differences between the
     * first i values and the next i values. Returns the lag with the lowest average difference;
     * poError gets that average and poCorr the highest. It reads samples as one plain sequence, so
     * it is called only on mono data or on averages.
     */
    private int findBestPeriod(short[] samples, int startIndex, int minPeriod, int maxPeriod,
                               int[] poError, int[] poCorr) {
        int i, j;
        int bestPeriod = 0;
        int worstPeriod = 255;
        int minDiff = 1, maxDiff = 0;
        int pos = startIndex * this.channels;
        for (i = minPeriod; i <= maxPeriod; i++) {
            int diff = 0;
            for (j = 0; j < i ; j++) {
                int sVal = samples[pos + j];
                int mVal = samples[pos + i + j];
                diff += sVal >= mVal ? sVal - mVal : mVal - sVal;
            }
            // Cross-multiplying compares diff/i with minDiff/bestPeriod without dividing; because
            // bestPeriod starts at 0, the first lag is always taken.
            if (diff * bestPeriod < minDiff * i) {
                minDiff = diff;
                bestPeriod = i;
            }
            if (diff * worstPeriod > maxDiff * i) {
                maxDiff = diff;
                worstPeriod = i;
            }
        }
        if (poError != null) {
            poError[0] = (minDiff / bestPeriod);
        }
        if (poCorr != null) {
            poCorr[0] = (maxDiff / worstPeriod);
        }
        return bestPeriod;
    }
    
    /**
     * True means keep the previous period. A zero error or no previous period always takes the new
     * one. When preferring new, the old one is kept only if the match is weak (maxDiff at most 3×
     * minDiff) and the error rose by more than half. Otherwise any rise in error keeps the old
     * one.
     */
    private boolean isPeriodStable(int period, int minDiff, int maxDiff, boolean preferNewPeriod) {
        if (minDiff == 0 || this.prevPeriod == 0) {
            return false;
        } else if (preferNewPeriod) {
            if (maxDiff > minDiff*3) {
                // Got a reasonable match this period
                return false;
            }
            if (minDiff*2 <= this.prevMinDiff*3) {
                // Mismatch is not that much greater this period
                return false;
            }
        } else {
            if (minDiff <= this.prevMinDiff) {
                // Mismatch is not that much greater this period
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the pitch period in frames at startIndex. Above 4 kHz, the data is averaged down by
     * skipShift = sampleRate/4000 and searched coarsely. The result is then refined at full rate
     * within skipShift*4 frames, clamped to minPeriod..maxPeriod. At 44100 Hz, skipShift is 11 and
     * the coarse lags are 10..61; a coarse hit of 20 is refined over 176..264.
     */
    private int detectPeriod(short[] samples, int startIndex, boolean preferNewPeriod) {
        int[] poMinError = {0}, poMaxCorr = {0};
        int retPeriod;

        int skipShift;
        if (this.sampleRate <= 4000 || this.fixedPeriod != 0) {
            skipShift = 1;
        } else {
            skipShift = this.sampleRate/4000;
        }
        if (this.channels == 1 && skipShift == 1) {
            retPeriod = this.findBestPeriod(
                samples, startIndex, this.minPeriod, this.maxPeriod, poMinError, poMaxCorr
            );
        } else {
            this.computeAverages(samples, startIndex, skipShift);
            int period = this.findBestPeriod(
                this.averages, 0, this.minPeriod / skipShift, this.maxPeriod / skipShift, 
                poMinError, poMaxCorr
            );
            if (skipShift != 1) {
                int delta = skipShift << 2;
                int minPeriod = period * skipShift - delta;
                int maxPeriod = period * skipShift + delta;
                if (minPeriod < this.minPeriod) {
                    minPeriod = this.minPeriod;
                }
                if (maxPeriod > this.maxPeriod) {
                    maxPeriod = this.maxPeriod;
                }
                if (this.channels == 1) {
                    period = this.findBestPeriod(
                        samples, startIndex, minPeriod, maxPeriod, poMinError, poMaxCorr
                    );
                } else {
                    this.computeAverages(samples, startIndex, 1);
                    period = this.findBestPeriod(
                        this.averages, 0, minPeriod, maxPeriod, poMinError, poMaxCorr
                    );
                }
            }
            retPeriod = period;
        }
        // The value returned may be the previous period, but prevPeriod always records the one
        // just detected.
        int stablePeriod = this.isPeriodStable(retPeriod, poMinError[0], poMaxCorr[0], preferNewPeriod)
            ? this.prevPeriod : retPeriod;
        // prevMinDiff receives the match error, which the next isPeriodStable call compares
        // against.
        this.prevMinDiff = poMinError[0];
        this.prevPeriod = retPeriod;
        return stablePeriod;
    }
        
    /**
     * A linear crossfade from rampDown to rampUp over `frames` frames, so frames must be above
     * 0. With 4 frames, the weights are 4:0, 3:1, 2:2, 1:3.
     */
    private void interpolateFrames(int frames, int channels, short[] out, int outPos, 
                                    short[] rampDown, int rampDownPos, short[] rampUp, int rampUpPos) {
        for (int j = 0; j < channels; j++) {
            int ipos1 = rampDownPos * channels + j;
            int ipos2 = rampUpPos * channels + j;
            int opos = outPos * channels + j;
            for (int k = 0; k < frames; k++) {
                out[opos] = (short)((rampDown[ipos1]*(frames-k) + rampUp[ipos2]*k)/frames);
                opos += channels;
                ipos1 += channels;
                ipos2 += channels;
            }
        }
    }
    
    /**
     * rampDown fades out over frameCount frames while rampUp fades in from `separation` frames
     * later; the output is frameCount+separation frames long.
     */
    private void overlapFade(int frameCount, int channelCount, int separation, short[] out, int outPos,
                             short[] rampDown, int rampDownPos, short[] rampUp, int rampUpPos) {
        for (int j = 0; j < channelCount; j++) {
            int ipos1 = rampDownPos*channelCount+j;
            int ipos2 = rampUpPos*channelCount+j;
            int opos = outPos*channelCount+j;
            for (int k = 0; k < frameCount+separation; k++) {
                // Only rampDown plays before separation, both overlap up to frameCount, and only
                // rampUp plays after. With frameCount 4 and separation 2, the six frames weigh
                // down:up as 4:0, 3:0, 2:0, 1:1, 0:2, 0:3.
                if (k < separation) {
                    out[opos] = (short)(rampDown[ipos1]*(frameCount-k)/frameCount);
                    ipos1 += channelCount;
                } else if (k < frameCount) {
                    out[opos] = (short)((rampDown[ipos1]*(frameCount-k)+rampUp[ipos2]*(k-separation))/frameCount);
                    ipos1 += channelCount;
                    ipos2 += channelCount;
                } else {
                    out[opos] = (short)(rampUp[ipos2]*(k-separation)/frameCount);
                    ipos2 += channelCount;
                }
                opos += channelCount;
            }
        }
    }

    /**
     * Moves the output frames from newFrames on, those made during this call, to the end of the
     * rate buffer and cuts the output back to newFrames so they can be re-timed.
     */
    private void copyToRateBuffer(int newFrames) {
        int frames = this.outputFrames-newFrames;
        int remainingFrames = this.rateFrames+frames;
        if (remainingFrames > this.rateCapacity) {
            this.rateCapacity += (this.rateCapacity/2) + frames;
            this.rateBuffer = this.resizeBuffer(this.rateBuffer, this.rateCapacity); 
        }
        this.copyFrames(
            this.rateBuffer, this.rateFrames, 
            this.outputBuffer, newFrames, frames
        );
        this.outputFrames = newFrames;
        this.rateFrames = remainingFrames;
    }
    
    private void removeRateFrames(int frames) {
        if (frames == 0) {
            return;
        }
        int remainingFrames = this.rateFrames-frames;
        this.copyFrames(
            this.rateBuffer, 0, 
            this.rateBuffer, frames, 
            remainingFrames
        );
        this.rateFrames = remainingFrames;
    }
    
    /**
     * Turns each detected period of p frames into p/pitch frames. For pitch ≥ 1 it crossfades; for
     * pitch < 1 it overlap-fades the period with itself. Frames short of a chunk stay in the rate
     * buffer for the next call. With period 200 at pitch 2, it emits 100 frames blending the start
     * with the frames 100 later.
     */
    private void applyPitchShift(int newFrames) {
        int pos;

        if (this.outputFrames == newFrames) {
            return;
        }
        this.copyToRateBuffer(newFrames);
        for (pos = 0; this.rateFrames-pos >= this.chunkSize;) {
            int period = this.detectPeriod(this.rateBuffer, pos, false);
            int newPeriod = (int)((float)period / this.pitch);
            this.ensureOutputCapacity(newPeriod);
            if (this.pitch >= 1.0) {
                this.interpolateFrames(
                    newPeriod, this.channels,
                    this.outputBuffer, this.outputFrames,
                    this.rateBuffer, pos,
                    this.rateBuffer, pos+period-newPeriod
                );
            } else {
                this.overlapFade(
                    period, this.channels, newPeriod-period,
                    this.outputBuffer, this.outputFrames,
                    this.rateBuffer, pos,
                    this.rateBuffer, pos
                );
            }
            this.outputFrames += newPeriod;
            pos += period;
        }
        this.removeRateFrames(pos);
    }
    
    /**
     * startIndex counts samples. Weights that sample and the same channel's sample in the next
     * frame by where ratePosition*target falls between ratePhase*source and (ratePhase+1)*source.
     */
    private short interpolateSample(short[] samples, int startIndex, int targetSampleRate, int sourceSampleRate) {
        short out = samples[startIndex];
        short nextSample = samples[startIndex + this.channels];
        int pos = this.ratePosition * targetSampleRate;
        int t0 = this.ratePhase * sourceSampleRate;
        int t1 = (this.ratePhase + 1) * sourceSampleRate;
        int weight = t1 - pos, width = t1 - t0;
        // Example: source 3, target 2, ratePhase 1, ratePosition 2 give pos 4, t0 3, t1 6, weight
        // 2 and width 3, so the output is two-thirds this sample plus one-third of the next.
        out = (short)((out * weight + (width - weight) * nextSample) / width);
        return out;
    }
    
    /**
     * Uses integer rates: source is sampleRate/newRate and target is sampleRate, both halved
     * together until neither exceeds 16384. At 44100 Hz and rate 2, that gives 5512 and 11025. For
     * each input frame, output frames are emitted while the output time stays before the next
     * input time. The last frame stays buffered because interpolation reads one frame ahead.
     */
    private void resample(float newRate, int newFrames) {
        int sourceSampleRate = (int)((float)this.sampleRate/newRate);
        int targetSampleRate = this.sampleRate;

        while ((sourceSampleRate > (1 << 14)) || (targetSampleRate > (1 << 14))) {
            sourceSampleRate = sourceSampleRate >> 1;
            targetSampleRate = targetSampleRate >> 1;
        }
        if (this.outputFrames == newFrames) {
            return;
        }
        this.copyToRateBuffer(newFrames);
        int pos = 0;
        for (pos = 0; pos < this.rateFrames-1;) {
            while ((this.ratePhase+1)*sourceSampleRate > this.ratePosition*targetSampleRate) {
                this.ensureOutputCapacity(1);
                for (int k = 0; k < this.channels; k++) {
                    this.outputBuffer[this.outputFrames*this.channels+k] = this.interpolateSample(
                        this.rateBuffer, pos*this.channels+k, targetSampleRate, sourceSampleRate
                    );
                }
                this.ratePosition++;
                this.outputFrames++;
            }
            this.ratePhase++;
            // After `target` input steps the cycle restarts and both counters return to 0, so they
            // stay bounded.
            if (this.ratePhase == targetSampleRate) {
                this.ratePhase = 0;
                if (this.ratePosition != sourceSampleRate) {
                    System.out.printf("Assertion failed: newRatePosition != newSampleRate\n");
                    assert(false);
                }
                this.ratePosition = 0;
            }
            pos++;
        }
        this.removeRateFrames(pos);
    }
    
    /**
     * Called for tempo ratios above 1. It writes newFrames frames that crossfade a period into the
     * next one. For ratio ≥ 2, newFrames is period/(ratio-1) with no skip. Below 2, it writes a
     * full period and sets skipFrames; ratio 1.5 with period 100 gives 100 frames and a skip of
     * 100.
     */
    private int expandFrames(short[] samples, int position, float ratio, int period) {
        int newFrames;
        if (ratio >= 2.0f) {
            newFrames = (int)((float)period / (ratio - 1.0f));
        } else {
            this.skipFrames = (int)((float)period*(2.0f - ratio) / (ratio - 1.0f));
            newFrames = period;
        }
        this.ensureOutputCapacity(newFrames);
        this.interpolateFrames(
            newFrames, this.channels,
            this.outputBuffer, this.outputFrames,
            samples, position, 
            samples, position+period
        );
        this.outputFrames += newFrames;
        return newFrames;
    }
    
    /**
     * Called for ratios up to 1: copies one period unchanged, then appends newFrames frames fading
     * from the next period back into this one. For ratio < 0.5, newFrames is
     * period*ratio/(1-ratio); otherwise it is a full period plus skipFrames. Ratio 0.75 with
     * period 100 gives 100 and a skip of 200. It returns newFrames, not the total written.
     */
    private int compressFrames(short[] samples, int position, float ratio, int period) {
        int newFrames;
        if (ratio < 0.5f) {
            newFrames = (int)((float)period*ratio/(1.0f - ratio));
        } else {
            this.skipFrames = (int)((float)period*(2.0f*ratio - 1.0f)/(1.0f - ratio));
            newFrames = period;
        }
        int frames = newFrames + period;
        this.ensureOutputCapacity(frames);
        // Copy the first samples we use in the linear interpolation
        this.copyFrames(this.outputBuffer, this.outputFrames, samples, position, period);
        // Blend the following period back into the copied one
        this.interpolateFrames(
            newFrames, this.channels, 
            this.outputBuffer, this.outputFrames+period, 
            samples, position+period, 
            samples, position
        );
        this.outputFrames += frames;
        return newFrames;
    }
        
    /**
     * Works through the input one period at a time while a full chunk lies ahead, passing skip
     * frames through or detecting and reshaping a period, then drops what was consumed. Fewer than
     * chunkSize buffered frames wait for more input.
     */
    private void processChunks(float ratio) {
        int position = 0;
        
        // Process one pitch period at a time.
        if (this.inputFrames < this.chunkSize) {
            return;
        }
        do {
            if (this.skipFrames > 0) {
                position += this.pullPitchFrames(position);    
            } else {
                int period = this.detectPeriod(this.inputBuffer, position, true);
                if (ratio > 1.0) {
                    position += period+this.expandFrames(this.inputBuffer, position, ratio, period);
                } else {
                    position += this.compressFrames(this.inputBuffer, position, ratio, period);
                }
            }
        } while (position + this.chunkSize <= this.inputFrames);
        this.removeInputFrames(position);
    }
    
    /**
     * Tempo runs on speed/pitch and resampling on rate*pitch; for example, speed 1.5 with pitch
     * 1.5 gives tempo 1, which is skipped, and a resample at 1.5. A tempo within 0.00001 of 1
     * copies input straight to output.
     */
    private void applyEffects() {
        float speed = this.speed/this.pitch;
        float rate = this.rate;
        // Marks where this call's new output starts, so pitch, rate and volume change only the new
        // frames.
        int originalOutputFrames = this.outputFrames;
        
        if (!this.rateBeforePitch) {
            rate *= this.pitch;
        }
        if (speed > 1.00001 || speed < 0.99999) {
            this.processChunks(speed);
        } else {
            this.appendOutput(this.inputBuffer, 0, this.inputFrames);
            this.inputFrames = 0;
        }
        // Either shift the pitch of the new frames or resample them to the combined rate.
        if (this.rateBeforePitch) {
            if (this.pitch != 1.0) {
                this.applyPitchShift(originalOutputFrames);
            }
        } else if (rate != 1.0) {
            this.resample(rate, originalOutputFrames);
        }
        if (this.volume != 1.0) {
            this.scaleSamples(
                this.outputBuffer, originalOutputFrames, this.outputFrames-originalOutputFrames, this.volume
            );
        }
    }

    /**
     * Output can trail input by up to a chunk until enough frames build up or flush is called.
     */
    public void putSamples(short[] shorts, int numSamples) {
        this.writeShorts(shorts, numSamples);
        this.applyEffects();
    }
    
    /**
     * Decodes the bytes into input frames, then processes them like putSamples.
     */
    public void putBytes(byte[] bytes, int numBytes) {
        this.writeBytes(bytes, numBytes);
        this.applyEffects();
    }
}
