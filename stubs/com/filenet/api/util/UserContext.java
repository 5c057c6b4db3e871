/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

import javax.security.auth.Subject;

import com.filenet.api.core.Connection;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;

/**
 * The per-thread stack of subjects the engine is called as. Users and passwords are checked against
 * users.properties (user=password) in the engine directory when that file exists; any named user is
 * accepted otherwise.
 */
public class UserContext {
	private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<UserContext>() {
		protected UserContext initialValue() {
			return new UserContext();
		}
	};
	private final Deque<Subject> subjects = new ArrayDeque<Subject>();

	public static UserContext get() {
		return CURRENT.get();
	}

	public void pushSubject(Subject subject) {
		subjects.push(subject);
	}

	public Subject popSubject() {
		return subjects.poll();
	}

	/** The name of the first principal of the current subject, or null. */
	public static String currentUser() {
		Subject s = get().subjects.peek();
		return s == null || s.getPrincipals().isEmpty() ? null : s.getPrincipals().iterator().next().getName();
	}

	public static Subject createSubject(Connection connection, final String user, String password, String stanza) {
		if (user == null || user.length() == 0)
			throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED, "No user name given");
		File users = new File(connection.getRoot(), "users.properties");
		if (users.isFile()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(users)) {
				p.load(in);
			} catch (IOException e) {
				throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED, e.toString());
			}
			if (password == null || !password.equals(p.getProperty(user)))
				throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED, "Invalid user name or password: " + user);
		}
		Subject subject = new Subject();
		subject.getPrincipals().add(new Principal() {
			public String getName() {
				return user;
			}
		});
		return subject;
	}
}
