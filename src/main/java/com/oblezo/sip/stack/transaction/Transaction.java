/*
 * Provides the shared base for SIP transactions. It stores the initial request with its transport
 * info, the transaction id, and the state with an optional substate. It also owns three SipTimer
 * jobs (removal, retransmission and timeout), which subclasses start and stop. The constructor may
 * add a predefined route to the request before storing it. TransactionManager sets the in-table
 * flag when it adds or removes the transaction, and calls clean() to cancel every pending job. The
 * static Content-Length and Max-Forwards settings are shared by all transactions and are
 * overwritten from configuration by TransactionManager.initialize().
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransmissionJob;
import com.oblezo.sip.stack.transport.TransportErrorInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Скелетная реализация транзакции SIP.
 *
 */
public abstract class Transaction implements TransportErrorInterface {
    
    /**
     * Транзакция находится в таблице транзакций TransactionTable
     */
    boolean              inTransactionTable;
    
    /**
     * Состояние транзакции: TransactionState.* 
     */
    TransactionState           state = TransactionState.CREATED;
    
    /**
     * Флаг: всегда добавлять заголовок Content-Length
     */
    public static void setUseAlwaisContentLength(boolean v)   
        {   useAlwaisContentLength = v;   }
    public static boolean getUseAlwaisContentLength()         
        {  return  useAlwaisContentLength;   }
    
    /**
     * Значение Max-Forwards по умолчанию
     */
    public static void setDefaultMaxForwards(int v)      
        {   defaultMaxForwards = v;   }
    /**
     * defaultMaxForwards starts at 70 and keeps that value until initialize() copies the
     * configured value over it.
     */
    public static int getDefaultMaxForwards()             
        { return defaultMaxForwards;   }

    protected final static Logger log = LoggerFactory.getLogger("Transaction");
    
    /**
     * Подсостояние транзакции.
     */
    Object               substate;
    
    /**
     * Passing a null substate keeps the previous substate, so this method can change only the
     * state but can never clear the substate back to null.
     */
    public void setState(TransactionState _state, Object _substate)
    {
        state = _state;
        if (_substate != null) substate = _substate;
    }

    // пользовательские данные
    Object   userData;
    
    public Object getUserData()  { return userData; }
    public void setUserData(Object d)   { userData = d; }
    

    // первоначальный запрос, который вызвал транзакцию 
    SipRequest         initialRequest;
    public SipRequest getInitialRequest() {return initialRequest;} 
    TransportInfo      initialRequestTI;        
    public TransportInfo getInitialRequestTI() { return initialRequestTI; }

    public TransactionState getState()                  { return state;             }
    public boolean isInTransactionTable()               { return inTransactionTable; }
    public void setInTransactionTable(boolean b)        { inTransactionTable = b;   }
    public Object getSubstate()                         { return substate;          }

    public TransactionId getTransactionId()             
    {   return transactionId;           }
    public void setTransactionId(TransactionId value)   
    {   transactionId = value;          }
    
    // Идентификатор транзакции

    TransactionId      transactionId;


   /** 
    * Инициализация транзакции.
    */
    Transaction(SipRequest request, TransactionId id, TransportInfo i) throws SipException
    {
    	// если транзакция клиента и установлен предопределённый маршрут
        if (isClientTransaction() && SipUserAgent.hasPredefinedRoute())
        {
        	// разблокировать запрос
            request.unlock();

            // добавить предопределённый маршрут
            Route r = SipUserAgent.getPredefinedRoute();
            // The route header is added to the caller's request object itself. The transport info
            // passed in is replaced by the one resolved from the route address, so that target
            // becomes initialRequestTI. isClientTransaction() is a virtual call made from inside
            // the constructor, so an override runs before the subclass's own fields are
            // initialized.
            request.addHeader(r,true);

            // получить информацию транспортного уровня по адресу маршрута
            i = TransportManager.getTI(r.getNameAddress().getAddress());
        }

        // инициализация
        initialRequest = request;
        transactionId = id; 
        // Holds either the caller's transport info or, with a predefined route on a client
        // transaction, the info resolved from the route.
        initialRequestTI = i;
    }

    /**
     * Приём входящего сообщения
     * @param msg Входящее сообщение
     * @param ti Информация транспортного уровнья
     */
    public abstract void incomingMessage(SipMessage msg, TransportInfo ti) 
        throws SipException;

   /**
    * Остановка всех заданий транзакции
    */
    public void clean()
    {
        // Each stop method returns early when its job is null, so clean() can be called repeatedly
        // without error.
        stopTimeoutJob();
        stopTransmissionJob();
        stopRemoveTransactionJob();

    }

    public abstract void transportError(Throwable t);

    /**
     * Признак транзакции сервера
     */
    public boolean isServerTransaction()      { return false; }
    
    /**
     * Признак транзакции клиента
     */
    public boolean isClientTransaction()      { return false; }
    
    /**
     * Признак INVITE-транзакции
     */
    public boolean isInviteTransaction()      { return false; }

    // запуск таймеров задания на удаление транзакции
    public void startRemoveTransactionJob(int delay)
    {
        // Any pending removal job is cancelled first, so at most one is scheduled and a repeated
        // call restarts the delay from zero.
        stopRemoveTransactionJob();
        removeTransactionJob = new RemoveTransactionJob(this);
        SipTimer.insert(removeTransactionJob, delay);
    }

    // удаление таймера на удаление транзакции
    void stopRemoveTransactionJob()
    {
        if (removeTransactionJob == null) return;
        SipTimer.remove(removeTransactionJob);
        removeTransactionJob = null;
    }
    RemoveTransactionJob removeTransactionJob;

    /**
     * Запускает задание на передачу
     */
    void startTransmissionJob(SipMessage msg, TransportInfo TI, int interval, int maxInterval, int duration)
    {
        // Unlike the other start methods, a second start throws instead of replacing the job.
        // stopTransmissionJob() must be called before restarting.
        if (transmissionJob != null) throw new IllegalStateException("transmission job already started");
        transmissionJob = new TransmissionJob(msg, TI, interval, maxInterval, duration);
        // The first firing happens after one interval, not immediately.
        SipTimer.insert(transmissionJob, interval);
    }

    /**
     * Установка интервала задания на передачу равным 
     * максимальному
     */
    void setTransmissionIntervalToMax() 
    {
        if (transmissionJob != null) transmissionJob.setIntervalToMax();
    }

    /**
     * Останавливает работу по передаче сообщений
     */
    public void stopTransmissionJob()
    {
        if (transmissionJob == null) return;
        SipTimer.remove(transmissionJob);
        transmissionJob = null;
    }
    TransmissionJob transmissionJob;

    /**
     * Задание таймаута
     */
    void timeoutCallback()
    {
        // Only the reference is dropped, without SipTimer.remove. A later stopTimeoutJob() or
        // clean() therefore skips this job.
        timeoutJob = null;
    }

    void startTimeoutJob(int delay)
    {
        // Restarting replaces any scheduled timeout, so only the latest delay is in effect.
        stopTimeoutJob();
        timeoutJob = new TimeoutJob(this);
        SipTimer.insert(timeoutJob, delay);
    }

    void stopTimeoutJob()
    {
        if (timeoutJob == null) return;
        SipTimer.remove(timeoutJob);
        timeoutJob = null;
    }

    TimeoutJob timeoutJob;
    
    public abstract void copyTimeoutsFrom(Transaction t);

    /**
     * The default form includes descriptions of the pending jobs. removeTransaction logs the
     * shorter toString(false).
     */
    public String toString() {   return toString(true);  }

    // возврат внутреннего сосотяния транзакции
    String toString(boolean details)
    {
        StringBuilder buf = new StringBuilder();
        buf.append(initialRequest.getMethod());
        buf.append(" ");
        buf.append(getTransactionId());
        buf.append(" ");
        buf.append(" [");
        buf.append(state.name());
        // An asterisk marks a transaction currently flagged as in a table; a space means it is
        // not.
        buf.append(inTransactionTable?'*':' ');
        if (substate != null) 
        {
            buf.append(' ');
            // The substate is cast to Enum, so any non-null substate stored by setState must be an
            // enum constant or this throws ClassCastException.
            buf.append(((Enum)substate).name());
        }
        buf.append("]");
        if (details)
        {
            if (removeTransactionJob   != null)  buf.append(removeTransactionJob.toString());
            if (transmissionJob         != null) buf.append(transmissionJob.toString());
            if (timeoutJob              != null) buf.append(timeoutJob.toString());
        }
        return buf.toString();
    }
    // флаг: всегда добавлять заголовок Content-Length
    static boolean useAlwaisContentLength;
    // значение Max-Forwards по умолчанию
    static int     defaultMaxForwards = 70;
}
