/*
 * Builds the bytes written to the reader: the command name, then any parameter as lowercase hex
 * followed by '#', so name "w" with 1 gives "w1#".
 */
package kdc.reader;

//对读卡器进行操作的具体指令
class Command {
    private String name;
    private String parameter;

    Command(String name) {
        this.name = name;
        this.parameter = null;
    }

    byte[] toBytes() {
        return (name + ((parameter == null) ? "" : parameter + "#")).getBytes();
    }

    Command(String name, int parameter) {
        this.name = name;
        this.parameter = Integer.toHexString(parameter);
    }
}
