/*
 * Stand-in for the Facebook SDK's Graph request error. The stand-in Graph answers every request
 * from the identity setting, so none is ever made.
 */
package com.facebook;

public class FacebookRequestError {
}
