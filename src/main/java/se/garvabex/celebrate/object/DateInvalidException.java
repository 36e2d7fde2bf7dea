/*
 * Checked exception Celebratee throws when fromWhen fails to parse or lies in the future.
 */
package se.garvabex.celebrate.object;

public class DateInvalidException extends Exception{

	private static final long serialVersionUID = 1L;
	public DateInvalidException(){
		super();
	}

	public DateInvalidException(String message){
		super(message);
	}

}
