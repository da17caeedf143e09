package net.ralleria.roularta.rmgmagazine.webservices;

/**
 * The outcome of a download: which download it is (messId), its error code (0 = none) and the
 * data it last reported (the progress percentage).
 */
public class WebserviceMess {

    /**
     * Lets a receiver tell apart the outcomes of downloads that run at the same time.
     */
    private int messId;
    private int errorCode;
    /**
     * Any kind of payload fits here; a reader has to cast it to the type the sender stored.
     */
    private Object data;

    public int getMessId() {
        return messId;
    }

    public void setMessId(int messId) {
        this.messId = messId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
