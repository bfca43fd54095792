/*
 * An Axis2 handler that reads nothing from the message context and always returns CONTINUE, so the
 * handler chain carries on with the message unchanged.
 */
package alroria.webservices;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;

public class ServiceReponseHandler extends AbstractHandler {

	@Override
	public Handler.InvocationResponse invoke(MessageContext messageContext) throws AxisFault {

		return Handler.InvocationResponse.CONTINUE;
	}

}
