package com.privitia.lecturecapturelib.exoplayer;

/**
 * Changes the speed of 16-bit PCM audio (little-endian, interleaved channels) without changing
 * its pitch, and can change its rate (speed and pitch together).
 *
 * <p>The speed is changed one pitch period at a time. The period is found by the smallest average
 * magnitude difference between the signal and itself shifted. To play faster, a period is
 * cross-faded into the one after it (or several periods later) and the periods in between are left
 * out; to play slower, a period is played and then cross-faded back into itself, once or more. A
 * run of unchanged input is copied between these steps, so that on average the input consumed over
 * the output written is the speed. The rate is applied afterwards by linear resampling.
 */
public class Sonic {

    private static final int MIN_PITCH = 65;
    private static final int MAX_PITCH = 400;
    /** Pitch search is done on about this many samples per second. */
    private static final int PITCH_SEARCH_RATE = 4000;

    private final int numChannels;
    private final int minPeriod;
    private final int maxPeriod;
    private final int searchStep;

    private float speed = 1.0f;
    private float rate = 1.0f;

    /** Buffers of interleaved samples; the counts are in frames (one sample per channel). */
    private short[] inputBuffer;
    private int numInputFrames;
    private short[] stretchedBuffer;
    private int numStretchedFrames;
    private short[] outputBuffer;
    private int numOutputFrames;

    /** Input frames still to copy unchanged before the next period is processed. */
    private int framesToCopy;
    /** The fraction of a frame left over from computing framesToCopy. */
    private float copyRemainder;
    /** Position in stretchedBuffer of the next output frame when resampling. */
    private double resamplePosition;

    public Sonic(int sampleRate, int numChannels) {
        this.numChannels = numChannels;
        minPeriod = sampleRate / MAX_PITCH;
        maxPeriod = sampleRate / MIN_PITCH;
        searchStep = Math.max(1, sampleRate / PITCH_SEARCH_RATE);
        inputBuffer = new short[maxPeriod * 4 * numChannels];
        stretchedBuffer = new short[maxPeriod * 4 * numChannels];
        outputBuffer = new short[maxPeriod * 4 * numChannels];
    }

    /**
     * @param speed For example 1.5 plays the audio in two thirds of the time, at the same pitch.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * @param rate For example 2 plays the audio in half the time, an octave higher.
     */
    public void setRate(float rate) {
        this.rate = rate;
    }

    public void writeBytesToStream(byte[] inBuffer, int numBytes) {
        int frames = numBytes / (2 * numChannels);
        inputBuffer = ensureCapacity(inputBuffer, numInputFrames + frames);
        int offset = numInputFrames * numChannels;
        for (int i = 0; i < frames * numChannels; i++) {
            inputBuffer[offset + i] = (short) ((inBuffer[2 * i] & 0xFF) | (inBuffer[2 * i + 1] << 8));
        }
        numInputFrames += frames;
        processInput();
        processRate(false);
    }

    /**
     * @return The number of bytes read, at most maxBytes.
     */
    public int readBytesFromStream(byte[] outBuffer, int maxBytes) {
        int frames = Math.min(numOutputFrames, maxBytes / (2 * numChannels));
        for (int i = 0; i < frames * numChannels; i++) {
            short sample = outputBuffer[i];
            outBuffer[2 * i] = (byte) sample;
            outBuffer[2 * i + 1] = (byte) (sample >> 8);
        }
        numOutputFrames = remove(outputBuffer, numOutputFrames, frames);
        return frames * 2 * numChannels;
    }

    /**
     * Makes all the audio written so far available to read. Input too short to find a pitch period
     * in is passed on unchanged.
     */
    public void flushStream() {
        processInput();
        stretchedBuffer = append(stretchedBuffer, numStretchedFrames, inputBuffer, 0, numInputFrames);
        numStretchedFrames += numInputFrames;
        numInputFrames = 0;
        framesToCopy = 0;
        copyRemainder = 0;
        processRate(true);
    }

    private void processInput() {
        if (speed > 0.99999f && speed < 1.00001f) {
            stretchedBuffer = append(stretchedBuffer, numStretchedFrames, inputBuffer, 0, numInputFrames);
            numStretchedFrames += numInputFrames;
            numInputFrames = 0;
            framesToCopy = 0;
            return;
        }
        // Faster: cross-fade into the period skipPeriods later. Slower: play a period, then fade
        // back into it repeatPeriods times.
        int skipPeriods = speed > 1 ? (int) Math.ceil(speed) - 1 : 0;
        int repeatPeriods = speed < 1 ? (int) Math.ceil(1 / speed) - 1 : 0;
        int requiredFrames = maxPeriod * Math.max(2, skipPeriods + 1);
        int position = 0;
        while (true) {
            if (framesToCopy > 0) {
                int frames = Math.min(framesToCopy, numInputFrames - position);
                copyToStretched(position, frames);
                position += frames;
                framesToCopy -= frames;
                if (framesToCopy > 0) {
                    break;
                }
            }
            if (numInputFrames - position < requiredFrames) {
                break;
            }
            int period = findPitchPeriod(position);
            float copy;
            if (speed > 1) {
                overlapAdd(period, position, position + skipPeriods * period);
                position += (skipPeriods + 1) * period;
                // Consumed (skipPeriods + 1) * period + copy frames, wrote period + copy frames.
                copy = period * (skipPeriods + 1 - speed) / (speed - 1);
            } else {
                copyToStretched(position, period);
                for (int i = 0; i < repeatPeriods; i++) {
                    overlapAdd(period, position + period, position);
                }
                position += period;
                // Consumed period + copy frames, wrote (repeatPeriods + 1) * period + copy frames.
                copy = period * (speed * (repeatPeriods + 1) - 1) / (1 - speed);
            }
            copy += copyRemainder;
            framesToCopy = (int) copy;
            copyRemainder = copy - framesToCopy;
        }
        numInputFrames = remove(inputBuffer, numInputFrames, position);
    }

    /**
     * The period, in frames, at which the input from the given frame best repeats itself.
     */
    private int findPitchPeriod(int position) {
        int bestPeriod = maxPeriod;
        long bestDiff = Long.MAX_VALUE;
        for (int period = minPeriod; period <= maxPeriod; period += searchStep) {
            long diff = 0;
            for (int i = 0; i < period; i += searchStep) {
                diff += Math.abs(monoSample(position + i) - monoSample(position + i + period));
            }
            // Compare the average differences, diff / period.
            if (bestDiff == Long.MAX_VALUE || diff * bestPeriod < bestDiff * period) {
                bestDiff = diff;
                bestPeriod = period;
            }
        }
        return bestPeriod;
    }

    private int monoSample(int frame) {
        int sum = 0;
        int offset = frame * numChannels;
        for (int channel = 0; channel < numChannels; channel++) {
            sum += inputBuffer[offset + channel];
        }
        return sum / numChannels;
    }

    /**
     * Writes frames frames fading from the input at fadeOutFrame to the input at fadeInFrame.
     */
    private void overlapAdd(int frames, int fadeOutFrame, int fadeInFrame) {
        stretchedBuffer = ensureCapacity(stretchedBuffer, numStretchedFrames + frames);
        int out = numStretchedFrames * numChannels;
        for (int i = 0; i < frames; i++) {
            for (int channel = 0; channel < numChannels; channel++) {
                int fadeOut = inputBuffer[(fadeOutFrame + i) * numChannels + channel];
                int fadeIn = inputBuffer[(fadeInFrame + i) * numChannels + channel];
                stretchedBuffer[out++] = (short) ((fadeOut * (frames - i) + fadeIn * i) / frames);
            }
        }
        numStretchedFrames += frames;
    }

    private void copyToStretched(int position, int frames) {
        stretchedBuffer = append(stretchedBuffer, numStretchedFrames, inputBuffer, position, frames);
        numStretchedFrames += frames;
    }

    /**
     * Moves the stretched audio to the output, resampled by the rate. When flushing, the last
     * frame, which has no successor to interpolate with, is passed on as well.
     */
    private void processRate(boolean flush) {
        if (rate > 0.99999f && rate < 1.00001f) {
            outputBuffer = append(outputBuffer, numOutputFrames, stretchedBuffer, 0, numStretchedFrames);
            numOutputFrames += numStretchedFrames;
            numStretchedFrames = 0;
            resamplePosition = 0;
            return;
        }
        int available = flush ? numStretchedFrames : numStretchedFrames - 1;
        while (resamplePosition < available) {
            int frame = (int) resamplePosition;
            float fraction = (float) (resamplePosition - frame);
            int next = Math.min(frame + 1, numStretchedFrames - 1);
            outputBuffer = ensureCapacity(outputBuffer, numOutputFrames + 1);
            int out = numOutputFrames * numChannels;
            for (int channel = 0; channel < numChannels; channel++) {
                int a = stretchedBuffer[frame * numChannels + channel];
                int b = stretchedBuffer[next * numChannels + channel];
                outputBuffer[out + channel] = (short) (a + (b - a) * fraction);
            }
            numOutputFrames++;
            resamplePosition += rate;
        }
        int consumed = Math.min((int) resamplePosition, numStretchedFrames);
        numStretchedFrames = remove(stretchedBuffer, numStretchedFrames, consumed);
        resamplePosition = flush ? 0 : resamplePosition - consumed;
    }

    private short[] ensureCapacity(short[] buffer, int frames) {
        if (buffer.length >= frames * numChannels) {
            return buffer;
        }
        short[] larger = new short[Math.max(frames, buffer.length / numChannels * 2) * numChannels];
        System.arraycopy(buffer, 0, larger, 0, buffer.length);
        return larger;
    }

    private short[] append(short[] buffer, int numFrames, short[] source, int sourceFrame, int frames) {
        buffer = ensureCapacity(buffer, numFrames + frames);
        System.arraycopy(source, sourceFrame * numChannels, buffer, numFrames * numChannels,
                frames * numChannels);
        return buffer;
    }

    /**
     * Removes the first frames frames of the buffer.
     *
     * @return The number of frames left.
     */
    private int remove(short[] buffer, int numFrames, int frames) {
        System.arraycopy(buffer, frames * numChannels, buffer, 0, (numFrames - frames) * numChannels);
        return numFrames - frames;
    }
}
