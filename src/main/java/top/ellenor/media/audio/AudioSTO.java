/*
 * Bounded FIFO of AudioFrames between the producer and consumer threads, guarded by the list's own
 * monitor. produce() blocks while 50 frames are queued, and consume() blocks while the queue is
 * empty, returning null if its wait is interrupted. clearFIFO() empties the list and wakes every
 * waiter.
 */
package top.ellenor.media.audio;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息队列
 */
public class AudioSTO {
    private static final Logger log = LoggerFactory.getLogger(AudioSTO.class);


    //队列的大小
    private final int MIN = 0;
    /**
     * Capacity; the producer thread also compares getCur() with getMax() and sleeps instead of
     * blocking here.
     */
    private final int MAX = 50;

    //用来随机访问以及顺序访问
    private ArrayList<AudioFrame> list = new ArrayList<>();


    /**
     * 生产 放入list中
     *
     * @param aFrame
     */
    public void produce(AudioFrame aFrame) {
        // Blocks while the list holds MAX frames, because size + 1 > MAX means size >= MAX.
        synchronized (list) {
            while (list.size() + 1 > MAX) {
                try {
                    list.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            list.add(aFrame);
            list.notifyAll();
        }
    }


    /**
     * 消耗 移除最早的一个
     *
     * @return
     */
    public AudioFrame consume() {
        synchronized (list) {
            while (list.size() < 1) {
                try {
                    list.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null result tells the consumer that a pause or stop interrupted it.
                    return null;
                }
            }

            // Oldest frame first; with at most 50 entries the shift on removal stays short.
            AudioFrame aFrame = list.remove(0);
            list.notifyAll();
            return aFrame;
        }
    }


    public int getMax() {
        return this.MAX;
    }

    public int getCur() {
        synchronized (list) {
            return list.size();
        }
    }

    public void clearFIFO() {
        synchronized (list) {
            list.clear();
            // Wakes a producer blocked at capacity, and a blocked consumer, which finds the list
            // empty and waits again.
            list.notifyAll();
        }
    }


    public int getMIN() {
        return MIN;
    }

    public ArrayList<AudioFrame> getList() {
        return list;
    }

    /**
     * Replacing the list also replaces the monitor, so threads waiting on the old list are not
     * woken through the new one.
     */
    public void setList(ArrayList<AudioFrame> list) {
        this.list = list;
    }

    /**
     * Equal when the bounds match and both lists hold equal frames in the same order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AudioSTO)) return false;
        final AudioSTO other = (AudioSTO) o;
        if (!other.canEqual(this)) return false;
        if (this.getMIN() != other.getMIN()) return false;
        if (this.getMax() != other.getMax()) return false;
        final Object this$list = this.getList();
        final Object other$list = other.getList();
        if (this$list == null ? other$list != null : !this$list.equals(other$list)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AudioSTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getMIN();
        result = result * PRIME + this.getMax();
        final Object $list = this.getList();
        result = result * PRIME + ($list == null ? 43 : $list.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AudioSTO(MIN=" + this.getMIN() + ", MAX=" + this.getMax() + ", list=" + this.getList() + ")";
    }
}
