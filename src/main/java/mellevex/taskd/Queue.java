/*
 * The task queues; getName and toString both give the lower-case constant name, for example
 * "failed".
 */
package mellevex.taskd;

public enum Queue
    {
    WAITING, FAILED, SUSPENDED;

    public String getName()
        {
        return name().toLowerCase();
        }

    @Override
    public String toString()
        {
        return getName();
        }
    }
