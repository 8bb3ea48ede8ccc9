/*
 * Declares an empty interface, so implementing classes take on the type without adding any
 * methods.
 */
package com.soltato.xml.security.keys.content.x509;

public interface XMLX509DataContent
{
}
