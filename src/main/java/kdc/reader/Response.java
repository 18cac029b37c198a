/*
 * Holds one command's reply, its data bytes without the trailing status byte and whether the
 * command was acknowledged; exchange fills both through the setters.
 */
package kdc.reader;

//封装从读卡器返回的数据
class Response {
    private byte[] data = null;
    private boolean success = false;

    Response(Command command) {
    }

    byte[] getData() {
        return data;
    }

    String getDataString() {
        if (data != null) {
            // Decodes with the platform default charset.
            return new String(data);
        }
        return null;
    }

    boolean isSuccess() {
        return success;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }
}
