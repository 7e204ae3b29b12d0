package com.pridanor.rocketskates.app.utils.rxbus;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * App-wide event bus. Subscriptions are kept per subscriber, so unSubscribe(subscriber) ends all of
 * them. Events reach subscribers on the main thread; an error thrown by onNext goes to onError and
 * the subscription stays alive.
 */
public class RxBus {
    private static final RxBus instance = new RxBus();
    private final Subject<Object> bus = PublishSubject.create().toSerialized();
    private final Map<Object, CompositeDisposable> subscriptions = new HashMap<>();

    public static RxBus get() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> void doSubscribe(Object subscriber, Class<T> type, Consumer<T> onNext, Consumer<Throwable> onError) {
        CompositeDisposable disposables = subscriptions.get(subscriber);
        if (disposables == null) {
            disposables = new CompositeDisposable();
            subscriptions.put(subscriber, disposables);
        }
        disposables.add(bus.ofType(type).observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
            try {
                onNext.accept(event);
            } catch (Throwable t) {
                onError.accept(t);
            }
        }));
    }

    public void unSubscribe(Object subscriber) {
        CompositeDisposable disposables = subscriptions.remove(subscriber);
        if (disposables != null) {
            disposables.dispose();
        }
    }
}
