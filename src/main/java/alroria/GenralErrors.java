/*
 * Error enum whose single constant carries a negative code, read through getValue.
 */
package alroria;

public enum GenralErrors {
	ProxyInitError(-10);
	
	private int val;
	private GenralErrors(int val){
		this.val=val;
	}
	public int getValue(){
		return val;
	}
}
