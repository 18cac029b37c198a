/*
 * Receives device events from KdcReader, such as event 6 after device info is read.
 */
package kdc.reader;

//事件监听接口，用来向客户端表示读卡器的一些事件
public interface EventListener {
    void onEvent(int event);
}
