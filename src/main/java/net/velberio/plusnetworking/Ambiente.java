package net.velberio.plusnetworking;

/**
 * The environment a service client talks to.
 */
public enum Ambiente {
    Test,
    Stage,
    Prod
}
