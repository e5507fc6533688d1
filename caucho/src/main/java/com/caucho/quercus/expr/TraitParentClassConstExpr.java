/*
 * Records a trait's parent::CONST reference as the trait's name and the constant name, with an
 * optional source location passed up to Expr.
 */
package com.caucho.quercus.expr;

import com.caucho.quercus.Location;
import com.caucho.quercus.env.StringValue;

/**
 * A reference to parent::CONST inside a trait.
 */
public class TraitParentClassConstExpr extends Expr
{
  protected final String _traitName;
  protected final StringValue _name;

  public TraitParentClassConstExpr(Location location,
                                   String traitName,
                                   StringValue name)
  {
    super(location);

    _traitName = traitName;
    _name = name;
  }

  /**
   * Builds the reference with no location by passing null to the main constructor.
   */
  public TraitParentClassConstExpr(String traitName, StringValue name)
  {
    this(null, traitName, name);
  }
}
