/*
 * Publishes an instance of this class in the local RMI registry under a fixed name so that remote
 * callers can invalidate a peer's phone book. main binds it, retrying with a growing delay, and
 * stop removes the binding. invalidatePhonebook passes each remote call on to the static
 * RmiSubstitutePhoneBook.invalidatePhonebook.
 */
package mellevex.taskd;

import com.erad.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports an RMI object through which the peer phone book can be invalidated.
*/
public class RmiSubstituteIfaceObject implements RmiSubstitutePhoneBook.RmiSubstituteIface
    {

    /**
     * Holds the instance that main created most recently; each retry replaces it with a fresh
     * object.
     */
    static RmiSubstituteIfaceObject m_obj;
    public static void main(String[] args)
        {
        if (TaskToolbox.isInTaskdVM())
            RmiSubstitutePhoneBook.initPeersPhonebookUpdate();
        
        // the registration is repeated using exponential backoff for a limited time
        boolean success = false;
        // The delay doubles after each failure, giving sleeps of 1000, 2000, 4000 and 8000 ms;
        // then i becomes 16000 and the loop ends, so there are at most four attempts.
        int i=1000;
        Exception e=null;
        while(!success && i<8001)
            {
            try
                {
                m_obj = new RmiSubstituteIfaceObject();
                RmiSubstitutePhoneBook.RmiSubstituteIface stub = (RmiSubstitutePhoneBook.RmiSubstituteIface) UnicastRemoteObject.exportObject(m_obj, 0);
                // The port comes from the RMIREGISTRY_PORT environment value; if that value is
                // missing or not a number, the exception is caught below and counts as a failed
                // attempt.
                Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(mellevex.imsession.IMEnvBase.getEnv("RMIREGISTRY_PORT")));
                registry.bind("EradRmiSubstituteIface", stub);
                success = true;
                }
            catch (Exception ex)
                {
                mellevex.util.Helper.ERRORLOG("RMI binding failed, try again i="+i);
                e=ex;
                try
                    {
                    Thread.sleep(i);
                    }
                catch(InterruptedException ie)
                {}
                i*=2;
                }
            }
        // When this branch runs, e is set, because the loop runs at least once and every failure
        // stores its exception.
        if(!success)
            mellevex.util.Helper.ERRORLOG("NewTaskd remote RmiSubstituteIface (1)", "Exception: "+ e.toString());
        }

    public static void stop()
        {
        try
            {
            Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(mellevex.imsession.IMEnvBase.getEnv("RMIREGISTRY_PORT")));
            // Only the name binding is removed here; any failure is logged and not rethrown.
            registry.unbind("EradRmiSubstituteIface");
            }
        catch (Exception e)
            {
                mellevex.util.Helper.ERRORLOG("NewTaskd remote RmiSubstituteIface stop", "Exception: " + e.toString());
            }
        }

    @Override
    public void invalidatePhonebook(String peer)throws RemoteException
        {
        RmiSubstitutePhoneBook.invalidatePhonebook(peer);
        }
    }
