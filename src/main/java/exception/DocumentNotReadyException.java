/*
 * Checked exception that always carries the same fixed message and no cause.
 */
package exception;

public class DocumentNotReadyException extends Exception {

    public DocumentNotReadyException() {
        super("网页文档尚未加载完成");
    }
}
