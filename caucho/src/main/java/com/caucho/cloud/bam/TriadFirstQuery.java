/*
 * Runs one query against a triad owner's servers and stops at the first non-null answer. The query
 * goes in turn to the primary, secondary and tertiary servers in ACTIVE mode. It then tries each
 * of them again in ANY mode, unless that server has already answered with null. Each dispatcher
 * call gets this object as its callback, and onQueryResult or onQueryError advances _state before
 * calling next() to try the following stage. The outcome goes both to the optional QueryCallback
 * and to a TriadFuture that get() blocks on.
 */
package com.caucho.cloud.bam;

import com.caucho.bam.BamError;
import com.caucho.bam.query.AbstractQueryCallback;
import com.caucho.bam.query.QueryCallback;
import com.caucho.bam.query.QuerySender;
import com.caucho.cloud.topology.TriadOwner;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

class TriadFirstQuery extends AbstractQueryCallback
{
  private final String _uid;
  private final TriadOwner _owner;
  private final BamTriadDispatcher _bamDispatcher;
  private final QuerySender _sender;
  
  private final Serializable _payload;
  
  private QueryCallback _cb;
  
  private final BamTriadDispatcher.RemoteEnum _remote;
  
  /**
   * Current stage of the search. next() moves it past any stage whose dispatcher call returns
   * false, meaning no query was sent.
   */
  private State _state = State.PRIMARY_ACTIVE;

  /**
   * Set when that server answered with a null payload, so the ANY pass does not ask it again.
   */
  private boolean _isPrimaryResult;
  private boolean _isSecondaryResult;
  private boolean _isTertiaryResult;
  
  /**
   * Holds the last error received. If it is set, onFail reports that error instead of a null
   * result.
   */
  private BamError _failError;
  
  private TriadFuture _future;
  
  /**
   * Guards onFail so the final outcome is reported at most once, since both next() and
   * onQueryError can reach it.
   */
  private final AtomicBoolean _isComplete = new AtomicBoolean();
  
  TriadFirstQuery(String uid,
                  TriadOwner owner,
                  BamTriadDispatcher bamDispatcher,
                        QuerySender sender,
                        Serializable payload,
                        QueryCallback cb,
                        BamTriadDispatcher.RemoteEnum remote)
  {
    _uid = uid;
    _owner = owner;
    _sender = sender;
    _bamDispatcher = bamDispatcher;
    
    // Every field, the future included, is set before next() runs, because next() may reach onFail
    // at once and finish the future.
    _future = new TriadFuture(sender.getAddress(), 
                              bamDispatcher.getPrimaryAddress(owner),
                              payload);

    _payload = payload;
    
    _remote = remote;
    
    _cb = cb;
    
    // start the next query
    next();
  }
  
  TriadFuture getFuture()
  {
    return _future;
  }
  
  /**
   * Returns true as soon as a dispatcher call reports that a query was sent; the search then waits
   * for a callback. A false call moves on to the next stage. For example, if the primary and
   * secondary calls return false and the tertiary call returns true, _state is left at
   * TERTIARY_ACTIVE and next() returns true. Reaching END reports failure and returns false.
   */
  boolean next()
  {
    while (_state != State.END) {
      switch (_state) {
        case PRIMARY_ACTIVE:
          if (_bamDispatcher.queryPrimary(_uid, 
                                          _owner, 
                                          _sender, 
                                          _payload,
                                          this,
                                          _remote,
                                          BamTriadDispatcher.ActiveEnum.ACTIVE)) {
           return true;
          }
          else {
            _state = State.SECONDARY_ACTIVE;
          }
          break;
          
        case SECONDARY_ACTIVE:
          if (_bamDispatcher.querySecondary(_uid, 
                                            _owner, 
                                            _sender, 
                                            _payload,
                                            this,
                                            _remote,
                                            BamTriadDispatcher.ActiveEnum.ACTIVE)) {
           return true;
          }
          else {
            _state = State.TERTIARY_ACTIVE;
          }
          break;
          
        case TERTIARY_ACTIVE:
          if (_bamDispatcher.queryTertiary(_uid, 
                                            _owner, 
                                            _sender, 
                                            _payload,
                                            this,
                                            _remote,
                                            BamTriadDispatcher.ActiveEnum.ACTIVE)) {
           return true;
          }
          else {
            _state = State.PRIMARY_ANY;
          }
          break;
          
        case PRIMARY_ANY:
          // The ANY stages skip a server whose result flag is set, so only servers that gave no
          // null answer are retried.
          if (! _isPrimaryResult
              && _bamDispatcher.queryPrimary(_uid, 
                                             _owner, 
                                             _sender, 
                                             _payload,
                                             this,
                                             _remote,
                                             BamTriadDispatcher.ActiveEnum.ANY)) {
           return true;
          }
          else {
            _state = State.SECONDARY_ANY;
          }
          break;

        case SECONDARY_ANY:
          if (! _isSecondaryResult
              && _bamDispatcher.querySecondary(_uid, 
                                               _owner, 
                                               _sender, 
                                               _payload,
                                               this,
                                               _remote,
                                               BamTriadDispatcher.ActiveEnum.ANY)) {
            return true;
          }
          else {
            _state = State.TERTIARY_ANY;
          }
          break;
        case TERTIARY_ANY:
          if (! _isTertiaryResult
              && _bamDispatcher.queryTertiary(_uid, 
                                               _owner, 
                                               _sender, 
                                               _payload,
                                               this,
                                               _remote,
                                               BamTriadDispatcher.ActiveEnum.ANY)) {
            return true;
          }
          else {
            _state = State.END;
          }
          break;
        default:
          throw new IllegalStateException(String.valueOf(_state));
      }
    }
    
    onFail();
    
    return false;
  }
  
  /**
   * Finishes the future before calling the callback, so a thread blocked in get() is released even
   * if there is no callback.
   */
  public void onSuccess(String from, String to, Serializable payload)
  {
    _future.finish(payload);
    
    if (_cb != null)
      _cb.onQueryResult(from, to, payload);
  }
  
  /**
   * With no recorded error, failure is reported as an empty result: the future gets null and the
   * callback gets nulls. Otherwise the error's exception goes to the future and the error goes to
   * onQueryError.
   */
  public void onFail()
  {
    if (_isComplete.getAndSet(true))
      return;
    
    BamError error = _failError;
    
    if (error == null) {
      _future.finish(null);
      
      if (_cb != null)
        _cb.onQueryResult(null, null, null);
    }
    else {
      _future.finishError(error.createException());

      if (_cb != null)
        _cb.onQueryError(null, null, null, error);
      
    }
  }
  
  public Object get(long timeout)
  {
    return _future.get(timeout);
  }
  
  /**
   * A non-null payload ends the search at once. A null payload marks that server as answered and
   * advances to the next stage. For example, a null from the primary in PRIMARY_ACTIVE sets
   * _isPrimaryResult and moves to SECONDARY_ACTIVE; later, PRIMARY_ANY is skipped for it.
   */
  @Override
  public void onQueryResult(String to, String from, Serializable payload)
  {
    if (payload != null) {
      _state = State.END;
      onSuccess(from, to, payload);
      return;
    }
    
    switch (_state) {
      case PRIMARY_ACTIVE:
        _isPrimaryResult = true;
        _state = State.SECONDARY_ACTIVE;
        break;
        
      case SECONDARY_ACTIVE:
        _isSecondaryResult = true;
        _state = State.TERTIARY_ACTIVE;
        break;
        
      case TERTIARY_ACTIVE:
        _isTertiaryResult = true;
        _state = State.PRIMARY_ANY;
        break;
        
      case PRIMARY_ANY:
        _isPrimaryResult = true;
        _state = State.SECONDARY_ANY;
        break;
        
      case SECONDARY_ANY:
        _isSecondaryResult = true;
        _state = State.TERTIARY_ANY;
        break;
        
      case TERTIARY_ANY:
        _isTertiaryResult = true;
        _state = State.END;
        break;

      default:
        break;
    }
    
    next();
  }
  
  /**
   * An error advances the stage like a null answer but leaves the server's result flag unset, so
   * the ANY pass may ask that server again.
   */
  @Override
  public void onQueryError(String to, String from,
                           Serializable payload,
                           BamError error)
  {
    _failError = error;
    
    switch (_state) {
      case PRIMARY_ACTIVE:
        _state = State.SECONDARY_ACTIVE;
        break;
        
      case SECONDARY_ACTIVE:
        _state = State.TERTIARY_ACTIVE;
        break;
        
      case TERTIARY_ACTIVE:
        _state = State.PRIMARY_ANY;
        break;
        
      case PRIMARY_ANY:
        _state = State.SECONDARY_ANY;
        break;
        
      case SECONDARY_ANY:
        _state = State.TERTIARY_ANY;
        break;
        
      case TERTIARY_ANY:
        _state = State.END;
        break;

      default:
        break;
    }
    
    // next() has already called onFail when it returns false, so this second call is a no-op
    // through _isComplete.
    if (! next()) {
      onFail();
    }
  }
  
  @Override
  public String toString()
  {
    return (getClass().getSimpleName() 
            + "[" + _payload + "," + _sender.getAddress() + "," + _state + "]");
  }
  
  /**
   * Declaration order is the search order; the ACTIVE pass runs before the ANY pass, and END is
   * terminal.
   */
  enum State {
    PRIMARY_ACTIVE,
    SECONDARY_ACTIVE,
    TERTIARY_ACTIVE,
    
    PRIMARY_ANY,
    SECONDARY_ANY,
    TERTIARY_ANY,
    
    END
  }
}
