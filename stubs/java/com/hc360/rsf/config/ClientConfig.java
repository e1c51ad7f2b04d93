package com.hc360.rsf.config;

import com.hc360.rsf.config.callback.CallBack;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Stand-in of the RSF client configuration (the RSF framework can't be had here).
 * getInstance() gives a proxy of the interface that sends each call as {id, method name,
 * arguments}, by Java serialization, over one TCP connection to the host and port of the
 * rsf://host:port URL. The connection opens at the first call, and again after it breaks. The
 * server answers {id, result, exception}; it pushes {null, method name, data}, whose data goes to
 * the CallBack registered under that method name.
 */
public class ClientConfig<T> implements InvocationHandler {

	private static Logger log = Logger.getLogger(ClientConfig.class);

	private String url;
	private Class<T> interfaceClass;
	private int timeout;
	private T instance;
	private ObjectOutputStream out;
	private final Map<String, CallBack> callBacks = new ConcurrentHashMap<String, CallBack>();
	private final Map<Long, CompletableFuture<Object[]>> waiting = new ConcurrentHashMap<Long, CompletableFuture<Object[]>>();
	private final AtomicLong ids = new AtomicLong();
	private final ExecutorService callBackThread = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "rsf-callback");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Java serialization carries no text encoding, so the charset is not used.
	 */
	public void setCharset(String charset) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setInterfaceClass(Class<T> interfaceClass) {
		this.interfaceClass = interfaceClass;
	}

	/**
	 * @param timeout milliseconds to wait for an answer
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void addCallBack(String methodName, CallBack callBack) {
		callBacks.put(methodName, callBack);
	}

	public synchronized T getInstance() {
		if (instance == null) {
			instance = interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
					new Class<?>[] {interfaceClass}, this));
		}
		return instance;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		Long id = ids.incrementAndGet();
		CompletableFuture<Object[]> answer = new CompletableFuture<Object[]>();
		waiting.put(id, answer);
		try {
			send(new Object[] {id, method.getName(), args});
			Object[] reply = answer.get(timeout, TimeUnit.MILLISECONDS);
			if (reply[2] != null) {
				throw (Throwable) reply[2];
			}
			return reply[1];
		} catch (ExecutionException e) {
			throw e.getCause();
		} catch (TimeoutException e) {
			throw new IllegalStateException("no answer from " + url + " within " + timeout + " ms to " + method.getName());
		} finally {
			waiting.remove(id);
		}
	}

	private synchronized void send(Object[] message) throws IOException {
		if (out == null) {
			URI uri = URI.create(url);
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), timeout);
			ObjectOutputStream connectionOut = new ObjectOutputStream(socket.getOutputStream());
			connectionOut.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			out = connectionOut;
			Thread reader = new Thread(() -> read(socket, in, connectionOut), "rsf-reader " + url);
			reader.setDaemon(true);
			reader.start();
		}
		out.writeObject(message);
		out.flush();
		out.reset();
	}

	private void read(Socket socket, ObjectInputStream in, ObjectOutputStream connectionOut) {
		try {
			while (true) {
				Object[] message = (Object[]) in.readObject();
				if (message[0] != null) {
					CompletableFuture<Object[]> answer = waiting.get(message[0]);
					if (answer != null) {
						answer.complete(message);
					}
				} else {
					CallBack callBack = callBacks.get(message[1]);
					if (callBack != null) {
						callBackThread.execute(() -> {
							try {
								callBack.call((Serializable) message[2]);
							} catch (RuntimeException e) {
								log.error("callback of " + message[1] + " failed", e);
							}
						});
					}
				}
			}
		} catch (Exception e) {
			log.info("connection to " + url + " closed: " + e);
		}
		synchronized (this) {
			if (out == connectionOut) {
				out = null;
			}
			for (CompletableFuture<Object[]> answer : waiting.values()) {
				answer.completeExceptionally(new IOException("connection to " + url + " closed"));
			}
		}
		try {
			socket.close();
		} catch (IOException e) {
			log.debug("closing the connection to " + url + " failed", e);
		}
	}
}
