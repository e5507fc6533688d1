/*
 * Exposes the HMUX load-balancing servlet under this class name and adds no behavior of its own.
 */
package com.caucho.servlets;

public class LoadBalanceServlet extends HmuxLoadBalanceServlet {
}
