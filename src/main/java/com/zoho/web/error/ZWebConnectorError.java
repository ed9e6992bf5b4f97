/*
 * Names each failure of a download or of pagination together with the text a user sees.
 * ZWebConnectorException carries one of these constants, so callers and tests branch on getError()
 * and not on the message text.
 */
package com.zoho.web.error;

/**
 * The errors of a web import; a message with {0} is a MessageFormat text filled from the
 * exception's arguments.
 */
public enum ZWebConnectorError
{
    EMPTY_FILE_NAME("No file was stored for the URL"),
    /**
     * Only this constant and FILE_EXCEEDS_SIZE_WEB hold a placeholder; the others take no
     * arguments, and any given are unused.
     */
    FILE_EMPTY("The downloaded file is empty ({0} bytes)"),
    FILE_EXCEEDS_SIZE_WEB("The downloaded file exceeds the size limit of {0} MB"),
    INVALID_NEXT_PAGE_URL_PATH("The next page URL path does not lead to a URL in the file"),
    INVALID_URL("The URL is invalid"),
    PAGINATION_REQ_COUNT_EXCEED("The number of page requests exceeds the limit"),
    RESOURCE_NOT_FOUND("The resource at the URL was not found"),
    UNKNOWN_HOST("The host of the URL is unknown"),
    URL_COMMUNICATION_FAILURE_UNKNOWNHOST("Unable to reach the URL: the host is unknown"),
    URL_CONNECTION_TIMEOUT("The connection to the URL timed out"),
    URL_THROW_500_ERROR("The server of the URL returned an error"),
    URL_UNKNOWN_ERROR("An unknown error occurred while reading the URL");

    private final String message;

    ZWebConnectorError(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }
}
