package net.renvatec;

import horse.store.RaceEntry;
import app.race.LoginScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Sends one command at a time. busy is set by dispatch and cleared only by clearBusy.
 */
public class CommandSender
{
	private Handler handler;
	private static CommandSender instance;
	private boolean busy;
	private byte command;
	private RaceEntry message;
	private byte state;
	private boolean flushing;
	private boolean serializing;
	
	public CommandSender(Handler handler)
	{
		this.handler = handler;
		instance = this;
		flushing = false;
		serializing = false;
	}
	
	public static final boolean isActive()
	{
		return instance != null;
	}
	
	/**
	 * The constructor stores itself in instance, so later calls return it.
	 */
	public static final CommandSender getInstance()
	{
		if (isActive())
			return instance;
		return new CommandSender(null);
	}
	
	public final void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	public final boolean dispatch(byte command, Object data)
	{
		// Returns false only when busy. Send failures are swallowed and still return true, leaving
		// busy set.
		if (isBusy())
			return false;
		try
		{
			busy = true;
			this.command = command;
			switch (command)
			{
				// Commands 11-14 send an encoded payload; any other command is sent as a bare
				// byte.
				case 11:
					sendClose();
					break;
				case 12:
					flushing = true;
					sendFlush((RaceEntry) data);
					break;
				case 13:
					serializing = true;
					sendSave((RaceEntry) data);
					break;
				case 14:
					sendWrite((RaceEntry) data);
					break;
				default:
					LoginScreen.getSession().sendCommand(command);
					break;
			}
			return true;
		} catch (Exception e)
		{
		}
		return true;
	}
	
	public final boolean isBusy()
	{
		return busy;
	}
	
	public final void clearBusy()
	{
		busy = false;
	}
	
	public final RaceEntry getMessage()
	{
		return message;
	}

	public final void clearSerializing()
	{
		serializing = false;
	}
	
	public final byte getCommand()
	{
		return isBusy() ? command : -1;
	}
	
	public final byte getState()
	{
		return state;
	}
	
	public final void setState(byte state)
	{
		this.state = state;
	}
	
	private void sendClose()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			// The leading byte tags the payload: 1 close, 2 flush, 3 save, 4 write. Each payload
			// is followed by the byte 3.
			os.writeByte(1);
			os.flush();
			byte data[] = baos.toByteArray();
			baos.close();
			state = 0;
			LoginScreen.getSession().setPayload(data);
			LoginScreen.getSession().sendCommand((byte) 3);
		} catch (Exception e)
		{
		}
	}
	
	private void sendFlush(RaceEntry values)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeByte(2);
			values.writeTo(os);
			os.flush();
			byte data[] = baos.toByteArray();
			baos.close();
			state = 1;
			
			// Only flush keeps the entry for getMessage.
			this.message = values;
			LoginScreen.getSession().setPayload(data);
			LoginScreen.getSession().sendCommand((byte) 3);
		} catch (Exception e)
		{
		}
	}
	
	private void sendSave(RaceEntry values)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeByte(3);
			// Save writes the full form; flush and write use writeTo.
			values.writeFull(os);
			os.flush();
			byte data[] = baos.toByteArray();
			baos.close();
			state = 3;
			
			LoginScreen.getSession().setPayload(data);
			LoginScreen.getSession().sendCommand((byte) 3);
		} catch (Exception e)
		{
		}
	}

	private void sendWrite(RaceEntry entry)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeByte(4);
			entry.writeTo(os);
			os.flush();
			byte data[] = baos.toByteArray();
			baos.close();
			state = 2;
			
			LoginScreen.getSession().setPayload(data);
			LoginScreen.getSession().sendCommand((byte) 3);
		} catch (Exception e)
		{
		}
	}
}
