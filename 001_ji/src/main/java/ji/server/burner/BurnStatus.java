/*
 * Fixed set of burn status values, each pairing a numeric status code with a numeric message id.
 * Instances exist only as the public constants, because the constructor is private. fromCode maps
 * a code back to its constant, so a given code always returns the same object and identity
 * comparison works. Message ids are handed out as strings; for example, STATUS_2.getMessageId()
 * returns "1407".
 */
package ji.server.burner;

public class BurnStatus {
	public static final BurnStatus STATUS_50 = new BurnStatus(50, 1702);
	
	public static final BurnStatus STATUS_MINUS1 = new BurnStatus(-1, 1405);
	
	public static final BurnStatus STATUS_0 = new BurnStatus( 0, 1406);
	
	
	public static final BurnStatus STATUS_2 = new BurnStatus( 2, 1407);
	
	public static final BurnStatus STATUS_3 = new BurnStatus( 3, 1408);
	
	public static final BurnStatus STATUS_4 = new BurnStatus( 4, 1688);
	
	public static final BurnStatus STATUS_49 = new BurnStatus(49, 1409);
	
	public static final BurnStatus STATUS_150 = new BurnStatus(150, 1410);
	
	public static final BurnStatus STATUS_151 = new BurnStatus(151, 1534);
	
	public static final BurnStatus STATUS_20 = new BurnStatus(20, 1411);
	
	
	
	public static final BurnStatus STATUS_1 = new BurnStatus(1, 1412);
	

	public static final BurnStatus STATUS_100 = new BurnStatus(100, 1414);
	
	public static final BurnStatus STATUS_101 = new BurnStatus(101, 1415);
	
	public static final BurnStatus STATUS_102 = new BurnStatus(102, 1416);
	
	public static final BurnStatus STATUS_200 = new BurnStatus(200, 1417);
	
	public static final BurnStatus STATUS_201 = new BurnStatus(201, 1488);
	
	
    /**
     * Private so that no values exist beyond the constants declared above.
     */
    private BurnStatus(int code, int messageId)
    {
        this.code = code;
        this.messageId = messageId;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Converts the int id to its decimal string by concatenation; STATUS_50 gives "1702".
     */
    public String getMessageId()
    {
        return messageId + "";
    }

    /**
     * Looks a code up among the declared constants. Any other value, such as 5 or 99, throws
     * IllegalArgumentException instead of returning null, so a returned status is never null.
     */
    public static BurnStatus fromCode(int statusCode)
    {
        BurnStatus status = null;
        switch(statusCode)
        {
        case 50:
            status = STATUS_50;
            break;

        case -1: 
            status = STATUS_MINUS1;
            break;

        case 0:
            status = STATUS_0;
            break;

        case 2:
            status = STATUS_2;
            break;

        case 3:
            status = STATUS_3;
            break;

        case 4:
            status = STATUS_4;
            break;

        case 49:
            status = STATUS_49;
            break;

        case 150:
            status = STATUS_150;
            break;

        case 151:
            status = STATUS_151;
            break;

        case 20:
            status = STATUS_20;
            break;

        case 1:
            status = STATUS_1;
            break;

        case 100:
            status = STATUS_100;
            break;

        case 101:
            status = STATUS_101;
            break;

        case 102:
            status = STATUS_102;
            break;

        case 200:
            status = STATUS_200;
            break;

        case 201:
            status = STATUS_201;
            break;

        default:
            throw new IllegalArgumentException("invalid status code: " + statusCode);
        }
        return status;
    }

    private int code;
    private int messageId;
}
