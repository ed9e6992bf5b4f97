package com.zoho.web.error;

import java.text.MessageFormat;

/**
 * Unchecked, so that it passes through code that does not declare it and stays apart from
 * IOException in the callers' catch blocks.
 */
public class ZWebConnectorException extends RuntimeException
{
    private final ZWebConnectorError error;

    public ZWebConnectorException(ZWebConnectorError error)
    {
        this(error, null, null);
    }

    /**
     * @param args    the values of the error message's MessageFormat placeholders
     * @param details appended to the message where not null, such as the URL
     */
    public ZWebConnectorException(ZWebConnectorError error, Object[] args, Throwable cause, Object... details)
    {
        super(buildMessage(error, args, details), cause);
        this.error = error;
    }

    private static String buildMessage(ZWebConnectorError error, Object[] args, Object[] details)
    {
        StringBuilder message = new StringBuilder(MessageFormat.format(error.getMessage(), args));
        if (details != null)
        {
            for (Object detail : details)
            {
                if (detail != null)
                {
                    message.append(" : ").append(detail);
                }
            }
        }
        return message.toString();
    }

    public ZWebConnectorError getError()
    {
        return error;
    }
}
