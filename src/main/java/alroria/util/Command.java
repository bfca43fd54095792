/*
 * Pairs a command string with a token object of any type; both fields are public and can be
 * changed.
 */
package alroria.util;

public class Command {

	public String command;
	public Object token;
	
	public Command(String command, Object token){
		this.command = command;
		this.token = token;
	}
	
}
