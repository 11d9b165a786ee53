/*
 * Declares a void sign-in taking a url and a sign-out taking a navigate flag.
 */
package com.miravo.library.Iadapter;

public interface ISessionModel 
{
	//Overload Methods
	public void signIn( String url );
	public void signOut( boolean navigate );
}
