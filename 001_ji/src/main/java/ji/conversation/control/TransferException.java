package ji.conversation.control;

/** The client must be sent to another address to go on. */
public class TransferException extends ControlException {

    private final String transferUrl;

    public TransferException(String message, String transferUrl) {
        super(message);
        this.transferUrl = transferUrl;
    }

    public String getTransferUrl() {
        return transferUrl;
    }
}
