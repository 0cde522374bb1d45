// Stand-in for the Facebook SDK (login): the result of a successful login, which never happens here.
package com.facebook.login;

public class LoginResult
{
	private LoginResult()
	{
	}
}
