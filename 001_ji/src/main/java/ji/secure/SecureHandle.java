package ji.secure;

/**
 * What a user may do with a secured item such as an annotation. Everything is allowed until set
 * otherwise.
 */
public class SecureHandle {

	private boolean canChange = true;
	private boolean canDelete = true;
	private boolean canMove = true;
	private boolean canPrint = true;

	public void setCanChange(boolean canChange) {
		this.canChange = canChange;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public void setCanMove(boolean canMove) {
		this.canMove = canMove;
	}

	public void setCanPrint(boolean canPrint) {
		this.canPrint = canPrint;
	}

	public boolean canChange() {
		return canChange;
	}

	public boolean canDelete() {
		return canDelete;
	}

	public boolean canMove() {
		return canMove;
	}

	public boolean canPrint() {
		return canPrint;
	}
}
